/*
 * The kinds of picker a field can show: date or expiration.
 */
package com.cybetec.field;

public enum FieldPickerType
{
    DATE, EXPIRATION
}
