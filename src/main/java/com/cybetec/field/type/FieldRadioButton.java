/*
 * A radio field that counts as selected only when its value is "1"; any other value, null
 * included, is unselected.
 */
package com.cybetec.field.type;

import com.cybetec.field.FieldName;

public class FieldRadioButton extends FieldCommon
{
    public FieldRadioButton(FieldName name)
    {
        super(name);
    }

    public boolean isSelected()
    {
        return "1".equals(getValue());
    }
}
