package com.cybetec;

import com.cybetec.module.application.GaiaApp;

public class Config
{
    // the services' root, from the setting services_url
    public static String getServicesURL()
    {
        return GaiaApp.module().getContext().getString(R.string.services_url);
    }
}
