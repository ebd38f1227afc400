// Stand-in for Play Billing (not served by any registry here): answers unpaid. See README.
package com.android.billingclient.api;

public class BillingFlowParams {
    public final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails mDetails;

        public Builder setSkuDetails(SkuDetails details) {
            mDetails = details;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(mDetails);
        }
    }
}
