/*
 * The data types that a field's value can have.
 */
package com.cybetec.field;

public enum FieldDataType
{
    STRING, STRING_INTEGER, INTEGER, MONEY
}
