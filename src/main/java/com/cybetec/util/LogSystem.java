/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.cybetec.util;

import android.util.Log;

public class LogSystem
{
    private static final String TAG = "Gaia";

    public static void d(String message)
    {
        Log.d(TAG, message);
    }
}
