/*
 * A field is created on its first request, with a class chosen by its FieldName's type, and kept
 * for the life of the instance. reset drops the instance, so the next getInstance builds fresh
 * fields, and saved fields read their values from the preferences again. Selected articles are
 * keyed by the base id of their list.
 */
package com.cybetec.field;

import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.field.type.combo.FieldCombo;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a field for every FieldName, and the article that the user selected in each list.
 */
public class FieldManager
{
    private static FieldManager sInstance;

    /**
     * An EnumMap keyed by FieldName, holding at most one field per name.
     */
    private final Map<FieldName, FieldBase> mFields = new EnumMap<FieldName, FieldBase>(FieldName.class);
    private final Map<String, String> mSelectedArticles = new HashMap<String, String>();

    public static synchronized FieldManager getInstance()
    {
        if (sInstance == null) {
            sInstance = new FieldManager();
        }
        return sInstance;
    }

    // forgets the fields, so that they are read again from the preferences
    public static synchronized void reset()
    {
        sInstance = null;
    }

    public synchronized FieldBase getField(FieldName name)
    {
        FieldBase field = mFields.get(name);
        if (field == null) {
            // Radio, checkbox and combo get their own classes; every other type, picker and
            // product included, falls back to FieldCommon.
            switch (name.type) {
                case RADIO:
                    field = new FieldRadioButton(name);
                    break;

                case CHECKBOX:
                    field = new FieldCheckBox(name);
                    break;

                case COMBO:
                    field = new FieldCombo(name);
                    break;

                default:
                    field = new FieldCommon(name);
            }
            mFields.put(name, field);
        }
        return field;
    }

    public FieldCommon getCommonField(FieldName name)
    {
        // Every class created in getField extends FieldCommon, so this cast holds for any name.
        return (FieldCommon) getField(name);
    }

    // the field whose key ("$Name$") is given, or null
    public FieldBase getStaticField(String key)
    {
        // A linear search over all names; a key that matches no name returns null without creating
        // a field.
        for (FieldName name : FieldName.values()) {
            if (name.key.equals(key)) {
                return getField(name);
            }
        }
        return null;
    }

    public synchronized void selectArticle(String baseId, String articleId)
    {
        // A null article clears the selection for that base id.
        if (articleId == null) {
            mSelectedArticles.remove(baseId);
        }
        else {
            mSelectedArticles.put(baseId, articleId);
        }
    }

    public synchronized String getSelectedArticle(String baseId)
    {
        return mSelectedArticles.get(baseId);
    }
}
