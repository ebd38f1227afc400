/*
 * Checks FieldManager: which common fields survive a reset, finding fields by FieldName and by key
 * text, radio selection, article selection, and the settings each FieldName constant carries.
 */
package com.cybetec.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import com.cybetec.TestApp;
import com.cybetec.field.type.FieldRadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldManagerTest extends TestApp
{
    @Test
    public void savedFieldsSurviveARestartOthersDont() throws Exception
    {
        TestApp.start();
        FieldManager.getInstance().getCommonField(FieldName.EDIT_1).setValue("kept");
        FieldManager.getInstance().getCommonField(FieldName.COUPON).setValue("lost");

        // reset acts as a restart: EDIT_1 comes back from saved values, while COUPON isn't saved
        // and returns null.
        FieldManager.reset();

        assertEquals("kept", FieldManager.getInstance().getCommonField(FieldName.EDIT_1).getString());
        assertNull(FieldManager.getInstance().getCommonField(FieldName.COUPON).getString());
    }

    @Test
    public void fieldsAreFoundByKeyAndSelectionsKept() throws Exception
    {
        TestApp.start();
        FieldManager fields = FieldManager.getInstance();

        // getStaticField finds the same object by the name's key text, and returns null for an
        // unknown key.
        assertSame(fields.getField(FieldName.FIRST_NAME), fields.getStaticField("$FirstName$"));
        assertNull(fields.getStaticField("$Nothing$"));

        FieldRadioButton radio = (FieldRadioButton) fields.getField(FieldName.RADIO_2);
        assertFalse(radio.isSelected());
        // The radio counts as selected once its value is "1".
        radio.setValue("1");
        assertTrue(radio.isSelected());

        fields.selectArticle("!Cities", "!CityNorth");
        assertEquals("!CityNorth", fields.getSelectedArticle("!Cities"));
        // A null article clears the selection for that group.
        fields.selectArticle("!Cities", null);
        assertNull(fields.getSelectedArticle("!Cities"));
    }

    @Test
    public void fieldNamesCarryTheirSettings()
    {
        assertEquals("$Email$", FieldName.EMAIL.key);
        // inputType holds InputType flags; for email, the class and the variation are combined
        // with OR.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, FieldName.EMAIL.inputType);
        assertEquals(InputType.TYPE_CLASS_PHONE, FieldName.PHONE.inputType);
        assertEquals(InputType.TYPE_CLASS_NUMBER, FieldName.CARD_NUMBER.inputType);
        assertEquals(FieldType.CHECKBOX, FieldName.CHECKBOX_3.type);
        assertEquals(FieldDataType.INTEGER, FieldName.CHECKBOX_3.dataType);
        assertTrue(FieldName.CHECKBOX_3.save);
        assertEquals("?", FieldName.TAX.desc);
        assertEquals(5, FieldName.PHOTO.count);
        // A constant's key need not follow its name: COUPON_DISCOUNT uses the PromoDiscount key.
        assertEquals("$PromoDiscount$", FieldName.COUPON_DISCOUNT.key);
    }
}
