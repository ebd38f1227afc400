package com.cybetec.field.type;

import com.cybetec.field.FieldName;
import com.cybetec.module.application.Preferences;

/**
 * A field that holds one text value; a field marked save keeps it in the preferences.
 */
public class FieldCommon extends FieldBase
{
    private String mValue;

    public FieldCommon(FieldName name)
    {
        super(name);

        if (name.save) {
            mValue = Preferences.getInstance().getField(name.key);
        }
    }

    public String getValue()
    {
        return mValue;
    }

    public String getString()
    {
        return mValue;
    }

    public void setValue(String value)
    {
        mValue = value;

        if (name.save) {
            Preferences.getInstance().setField(name.key, value);
        }
    }

    @Override
    public void clear()
    {
        setValue(null);
    }
}
