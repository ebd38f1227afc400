/*
 * Wraps a single Play Billing client: init connects, updateProducts loads SKU details into a cache
 * keyed by SKU, and purchaseProduct uses that cache either to report a purchase the user already
 * owns or to launch the purchase flow. Product lists requested before the connection is ready are
 * held and replayed once setup succeeds. The listener given to purchaseProduct is stored, called
 * from the client's purchase-update callback, and dropped after that callback whatever its
 * outcome. finishPurchase later consumes or acknowledges a purchase, destroy ends the connection,
 * and every call that talks to the client first checks that it exists and is ready.
 */
package com.cybetec.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cybetec.util.LogSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Billing {

    /**
     * Filled only by successful detail queries in updateProducts; purchaseProduct does nothing for
     * a SKU missing here, so products must be loaded before they can be bought.
     */
    private final Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

    /**
     * SKU lists asked for while the client was not ready; only the latest list of each kind is
     * kept, and a successful setup replays and then clears it.
     */
    private List<String> mSavingInAppSkus;

    private List<String> mSavingSubsSkus;

    /**
     * Set just before a billing flow is launched and cleared at the end of every purchase-update
     * callback, so one listener serves one flow.
     */
    private PurchaseListener mCurrentListener;

    private BillingClient mClient;

    private static Billing sInstance;

    private PurchasesUpdatedListener mPurchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            // Only items in purchased state are reported; pending purchases and failed or
            // cancelled results reach no listener.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (mCurrentListener != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        mCurrentListener.onProductPurchased(purchase);
                    }
                }
            }
            // Cleared even on error or cancel, so a later, unrelated update does not call an old
            // listener.
            mCurrentListener = null;
        }
    };

    public interface PurchaseListener {
        void onProductPurchased(Purchase purchase);
    }

    /**
     * Created lazily on first use; init must still be called before any billing call does
     * anything.
     */
    public static Billing getInstance() {
        if (sInstance == null) {
            sInstance = new Billing();
        }
        return sInstance;
    }

    public void init(Context context) {
        mClient = BillingClient.newBuilder(context).setListener(mPurchaseUpdateListener).enablePendingPurchases().build();
        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On a failed setup the saved SKU lists stay in place and are replayed only by a
                // later successful setup.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (mSavingInAppSkus != null) {
                        updateProducts(mSavingInAppSkus, false);
                        mSavingInAppSkus = null;
                    }
                    if (mSavingSubsSkus != null) {
                        updateProducts(mSavingSubsSkus, true);
                        mSavingSubsSkus = null;
                    }
                }
            }
        });
    }

    private boolean checkClient() {
        return mClient != null && mClient.isReady();
    }

    public void destroy() {
        if (checkClient()) {
            mClient.endConnection();
        }
        mClient = null;
    }

    public void purchaseProduct(Activity activity, String sku, PurchaseListener listener) {
        if (!checkClient()) {
            return;
        }

        SkuDetails details = mSkuDetailsMap.get(sku);
        if (details != null) {
            BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
            paramsBuilder.setSkuDetails(details);

            // Owned purchases of the same type are checked first; if this SKU is already
            // purchased, the listener gets that purchase at once and no flow is launched.
            Purchase.PurchasesResult result = mClient.queryPurchases(details.getType());
            if (result != null) {
                List<Purchase> purchases = result.getPurchasesList();
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                                TextUtils.equals(purchase.getSku(), sku)) {
                            listener.onProductPurchased(purchase);
                            return;
                        }
                    }
                }
            }
            mCurrentListener = listener;
            mClient.launchBillingFlow(activity, paramsBuilder.build());
        }
    }

    public void finishPurchase(final Purchase purchase, boolean isConsumable) {
        if (!checkClient()) {
            return;
        }

        if (isConsumable) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            mClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult result, @NonNull String purchaseToken) {
                }
            });
        } else {
            // Non-consumables are acknowledged once and only when purchased; pending or already
            // acknowledged purchases are left alone.
            if (!purchase.isAcknowledged() && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
                    }
                });
            }
        }
    }

    public void updateProducts(List<String> SKUs, boolean isSubscription) {
        if (!checkClient()) {
            // Without a ready client the list is kept for replay after setup instead of queried; a
            // second call of the same kind before setup replaces the first list.
            if (isSubscription) {
                mSavingSubsSkus = SKUs;
            } else {
                mSavingInAppSkus = SKUs;
            }
            return;
        }
        LogSystem.d("Billing: update inapp products for " + SKUs);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(SKUs);
        params.setType(isSubscription ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);

        mClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Entries are added or replaced by SKU and never removed, so details from earlier
                // queries stay cached.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails details : skuDetailsList) {
                        mSkuDetailsMap.put(details.getSku(), details);
                    }
                }
            }
        });
    }

    public void refreshFromServer() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetailsMap.get(sku);
    }

    public String getPrice(String sku) {
        SkuDetails details = getSkuDetails(sku);
        // Null while the SKU's details have not been loaded.
        return details != null ? details.getPrice() : null;
    }
}
