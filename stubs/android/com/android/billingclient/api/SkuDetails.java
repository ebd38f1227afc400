// Stand-in for Play Billing (not served by any registry here): answers unpaid. See README.
package com.android.billingclient.api;

// a product of the store, from its JSON: "productId", "type", "price"
import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject mJson;

    public SkuDetails(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getType() {
        return mJson.optString("type");
    }

    public String getPrice() {
        return mJson.optString("price");
    }
}
