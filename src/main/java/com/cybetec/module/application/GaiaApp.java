/*
 * Keeps itself in a static field so other code can reach the context, then sets up the device
 * utilities, the preferences and the fields before the template load starts.
 */
package com.cybetec.module.application;

import android.app.Application;
import android.content.Context;

import com.cybetec.NewManager;
import com.cybetec.field.FieldManager;
import com.cybetec.services.voip.VoIPManager;
import com.cybetec.util.device.DeviceUtils;
import com.sinch.android.rtc.calling.CallClient;

/**
 * The application: sets up the app's modules and starts loading the template.
 */
public class GaiaApp extends Application
{
    private static GaiaApp sInstance;

    private VoIPManager mVoIP;

    public static GaiaApp module()
    {
        return sInstance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first, so module() works for anything the following steps call.
        sInstance = this;

        DeviceUtils.init(this);
        Preferences.init(this);
        // Drops any existing field instance, so the fields read the preferences set up just above.
        FieldManager.reset();
        mVoIP = new VoIPManager(new CallClient());

        NewManager.init(this);
    }

    public VoIPManager getVoIP()
    {
        return mVoIP;
    }

    public Context getContext()
    {
        return this;
    }
}
