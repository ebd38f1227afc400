// Stand-in for Play Billing (not served by any registry here): answers unpaid. See README.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    public final List<String> skus;
    public final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkus;
        private String mType;

        public Builder setSkusList(List<String> skus) {
            mSkus = skus;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        /**
         * Builds even when no type or SKU list is set, whereas Play Billing's builder throws then.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkus, mType);
        }
    }
}
