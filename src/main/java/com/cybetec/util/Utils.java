/*
 * Copies an array into a new ArrayList that, unlike Arrays.asList, can grow and shrink.
 */
package com.cybetec.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Utils
{
    public static <T> List<T> createList(T[] items)
    {
        return new ArrayList<T>(Arrays.asList(items));
    }
}
