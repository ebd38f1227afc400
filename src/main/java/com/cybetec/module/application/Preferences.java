/*
 * One instance over a private SharedPreferences file: each getter returns null when its key was
 * never set, and each setter writes asynchronously through apply. Saved fields share the same
 * file, under keys prefixed with the field key.
 */
package com.cybetec.module.application;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's kept values: the cart's products, the billing products and subscriptions, and the
 * fields that are saved.
 */
public class Preferences
{
    private static final String PRODUCTS = "products";
    private static final String BILLING_PRODUCTS = "billing_products";
    private static final String BILLING_SUBS = "billing_subs";
    /**
     * Prefix for field values, so a field with the key "$Name$" is stored as "field_$Name$".
     */
    private static final String FIELD = "field_";

    private static Preferences sInstance;

    private final SharedPreferences mPreferences;

    private Preferences(Context context)
    {
        mPreferences = context.getSharedPreferences("gaia", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context)
    {
        sInstance = new Preferences(context);
    }

    public static synchronized Preferences getInstance()
    {
        // Before init, the instance is made from the application's context, which requires
        // GaiaApp.onCreate to have run.
        if (sInstance == null) {
            init(GaiaApp.module().getContext());
        }
        return sInstance;
    }

    public String getProducts()
    {
        return mPreferences.getString(PRODUCTS, null);
    }

    public void setProducts(String value)
    {
        mPreferences.edit().putString(PRODUCTS, value).apply();
    }

    public String getBillingProducts()
    {
        return mPreferences.getString(BILLING_PRODUCTS, null);
    }

    public void setBillingProducts(String value)
    {
        mPreferences.edit().putString(BILLING_PRODUCTS, value).apply();
    }

    public String getBillingSubs()
    {
        return mPreferences.getString(BILLING_SUBS, null);
    }

    public void setBillingSubs(String value)
    {
        mPreferences.edit().putString(BILLING_SUBS, value).apply();
    }

    public String getField(String key)
    {
        return mPreferences.getString(FIELD + key, null);
    }

    public void setField(String key, String value)
    {
        // A null value, as FieldCommon.clear passes, removes the key.
        mPreferences.edit().putString(FIELD + key, value).apply();
    }
}
