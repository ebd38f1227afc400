package com.cybetec.util.parser;

import org.json.JSONObject;

public class ParseUtils
{
    public static int parseInteger(String value, int defaultValue)
    {
        try {
            return Integer.parseInt(value.trim());
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    public static float parseFloat(String value, float defaultValue)
    {
        try {
            return Float.parseFloat(value.trim());
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    // the value as a string, or null when the key is missing or null
    public static String optString(JSONObject json, String key)
    {
        return json.isNull(key) ? null : json.optString(key);
    }
}
