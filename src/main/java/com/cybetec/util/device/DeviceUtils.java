/*
 * Reads device facts once in init into static fields that other code then reads; until init runs,
 * those fields are null or false. The other methods read Build and the default Locale on every
 * call.
 */
package com.cybetec.util.device;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

public class DeviceUtils
{
    public static String sDeviceId;
    public static String sVersion;
    public static boolean sIsTabletDevice;

    public static void init(Context context)
    {
        sDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // Any failure, such as the package not being found, leaves the version null instead of
            // stopping init.
            sVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e) {
            sVersion = null;
        }
        // The size bits of screenLayout are compared with LARGE, so large and extra-large screens
        // both count as tablets.
        sIsTabletDevice = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getDeviceName()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceOS()
    {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isHebrewLang()
    {
        String language = getLanguage();
        // Both codes for Hebrew are accepted, because Locale may report either one.
        return "he".equals(language) || "iw".equals(language);
    }
}
