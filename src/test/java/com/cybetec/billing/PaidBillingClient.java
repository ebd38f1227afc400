/*
 * A BillingClient for tests that serves SKU details from its own catalog and completes every
 * billing flow at once as a paid purchase. install reads Billing's private listener and client
 * fields by reflection, builds this client around that listener and sets it as Billing's client,
 * so Billing's own code receives the purchases. The public lists hold what tests check: purchases
 * made, tokens consumed and acknowledged, and the number of flows.
 */
package com.cybetec.billing;

import android.app.Activity;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * For tests only: a store where every purchase is paid, put into Billing in place of the
 * stand-in's unpaid client.
 */
public class PaidBillingClient extends BillingClient
{
    /**
     * SKU details by product id, filled by add.
     */
    public final Map<String, SkuDetails> catalog = new HashMap<String, SkuDetails>();
    public final List<Purchase> bought = new ArrayList<Purchase>();
    public final List<String> consumed = new ArrayList<String>();
    public final List<String> acknowledged = new ArrayList<String>();
    /**
     * Number of billing flows launched; it also numbers the purchase tokens and signatures.
     */
    public int flows;
    private final PurchasesUpdatedListener mListener;

    private PaidBillingClient(PurchasesUpdatedListener listener)
    {
        super(listener);
        mListener = listener;
    }

    public static PaidBillingClient install() throws Exception
    {
        // These names must match Billing's private fields, or getDeclaredField throws
        // NoSuchFieldException.
        Field listener = Billing.class.getDeclaredField("mPurchaseUpdateListener");
        Field client = Billing.class.getDeclaredField("mClient");
        listener.setAccessible(true);
        client.setAccessible(true);
        PaidBillingClient paid = new PaidBillingClient((PurchasesUpdatedListener) listener.get(Billing.getInstance()));
        // The new client is connected, with a listener that ignores the result, before it replaces
        // Billing's client.
        paid.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        });
        client.set(Billing.getInstance(), paid);
        return paid;
    }

    public void add(String sku, String type, String price) throws Exception
    {
        // Builds SkuDetails from JSON text; sku, type and price go in unescaped, so they must not
        // contain quotes.
        catalog.put(sku, new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + price + "\"}"));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
    {
        List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.skus) {
            // Returns only catalog products whose type equals the requested type; unknown ones are
            // left out, still with an OK result.
            if (catalog.containsKey(sku) && catalog.get(sku).getType().equals(params.type)) {
                details.add(catalog.get(sku));
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType)
    {
        // Returns a copy of bought, so callers can't change the record.
        return new Purchase.PurchasesResult(new ArrayList<Purchase>(bought));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        flows++;
        try {
            // Token and signature carry the flow count, so the first flow gives token1, which is
            // what BillingTest expects.
            Purchase purchase = new Purchase("{\"productId\":\"" + params.skuDetails.getSku() + "\",\"purchaseToken\":\"token" + flows + "\",\"purchaseState\":0}", "signature" + flows);
            bought.add(purchase);
            // The listener taken from Billing is called before the flow returns, so the purchase
            // reaches Billing synchronously.
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(purchase));
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        // Records the token, then lets the base class run its own consume handling.
        consumed.add(params.purchaseToken);
        super.consumeAsync(params, listener);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        acknowledged.add(params.purchaseToken);
        super.acknowledgePurchase(params, listener);
    }
}
