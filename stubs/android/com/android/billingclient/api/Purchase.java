// Stand-in for Play Billing (not served by any registry here): answers unpaid. See README.
package com.android.billingclient.api;

// a purchase, from its JSON: "productId", "purchaseToken", "purchaseState", "purchaseTime", "acknowledged"
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    public static class PurchaseState {
        public static final int PURCHASED = 0;
    }

    public static class PurchasesResult {
        private final List<Purchase> mPurchases;

        public PurchasesResult(List<Purchase> purchases) {
            mPurchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }

    private final String mJson;
    private final String mSignature;
    private final JSONObject mParsed;

    public Purchase(String json, String signature) throws JSONException {
        mJson = json;
        mSignature = signature;
        mParsed = new JSONObject(json);
    }

    public String getSku() {
        return mParsed.optString("productId");
    }

    public String getPurchaseToken() {
        return mParsed.optString("purchaseToken");
    }

    /**
     * Returns the JSON purchaseState unchanged, so 0 counts as PURCHASED. Play Billing maps it
     * instead, and there PURCHASED is 1 and PENDING is 2.
     */
    public int getPurchaseState() {
        return mParsed.optInt("purchaseState");
    }

    public long getPurchaseTime() {
        return mParsed.optLong("purchaseTime");
    }

    public boolean isAcknowledged() {
        return mParsed.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return mJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
