/*
 * A checkbox field that keeps its value as FieldCommon does.
 */
package com.cybetec.field.type;

import com.cybetec.field.FieldName;

public class FieldCheckBox extends FieldCommon
{
    public FieldCheckBox(FieldName name)
    {
        super(name);
    }
}
