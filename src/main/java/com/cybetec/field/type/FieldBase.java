/*
 * The root of every field: its FieldName and a way to clear it.
 */
package com.cybetec.field.type;

import com.cybetec.field.FieldName;

public abstract class FieldBase
{
    public final FieldName name;

    protected FieldBase(FieldName name)
    {
        this.name = name;
    }

    public abstract void clear();
}
