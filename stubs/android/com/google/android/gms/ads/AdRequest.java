// Stand-in for Mobile Ads (not served by any registry here): there is no ad network, so a load never fills. See README.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
