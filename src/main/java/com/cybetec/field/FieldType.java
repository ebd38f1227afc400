/*
 * The kinds of field; FieldManager picks each field's class from this.
 */
package com.cybetec.field;

public enum FieldType
{
    COMMON, CHECKBOX, RADIO, PICKER, COMBO, PRODUCT, ARTICLE
}
