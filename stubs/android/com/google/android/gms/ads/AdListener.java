// Stand-in for Mobile Ads (not served by any registry here): there is no ad network, so a load never fills. See README.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
