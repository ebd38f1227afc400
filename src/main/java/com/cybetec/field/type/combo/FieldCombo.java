/*
 * A combo field that keeps its selected value as FieldCommon does.
 */
package com.cybetec.field.type.combo;

import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCommon;

public class FieldCombo extends FieldCommon
{
    public FieldCombo(FieldName name)
    {
        super(name);
    }
}
