/*
 * Drives Billing through the app's activity. The first test keeps the client Billing starts with,
 * which yields no price and no purchase. The second puts PaidBillingClient in its place and checks
 * prices, one billing flow per product, finishing purchases, and that destroy stops further
 * purchases.
 */
package com.cybetec.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cybetec.MainActivity;
import com.cybetec.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends TestApp
{
    @Test
    public void theStandInStoreIsUnpaid() throws Exception
    {
        MainActivity activity = TestApp.start();
        List<Purchase> purchases = new ArrayList<Purchase>();

        Billing.getInstance().updateProducts(List.of("kids.unsold"), true);
        // purchases::add receives any purchase handed back; here it must stay unused.
        Billing.getInstance().purchaseProduct(activity, "kids.unsold", purchases::add);

        assertNull(Billing.getInstance().getPrice("kids.unsold"));
        assertTrue(purchases.isEmpty());
    }

    @Test
    public void aPaidStoreSellsOnceThenHandsThePurchaseBackAndFinishesIt() throws Exception
    {
        MainActivity activity = TestApp.start();
        PaidBillingClient store = PaidBillingClient.install();
        store.add("coins", BillingClient.SkuType.INAPP, "$0.99");
        List<Purchase> purchases = new ArrayList<Purchase>();

        Billing.getInstance().updateProducts(List.of("coins", "unknown"), false);
        assertEquals("$0.99", Billing.getInstance().getPrice("coins"));
        assertNull(Billing.getInstance().getSkuDetails("unknown"));

        Billing.getInstance().purchaseProduct(activity, "coins", purchases::add);
        // The second request for the same product opens no new flow, so flows stays 1, yet the
        // callback still receives a purchase for it.
        Billing.getInstance().purchaseProduct(activity, "coins", purchases::add);
        assertEquals(1, store.flows);
        assertEquals(2, purchases.size());
        assertEquals("coins", purchases.get(1).getSku());

        Billing.getInstance().finishPurchase(purchases.get(0), true);
        // Finishing the same purchase first with true and then with false records token1 once as
        // consumed and once as acknowledged.
        Billing.getInstance().finishPurchase(purchases.get(0), false);
        assertEquals(List.of("token1"), store.consumed);
        assertEquals(List.of("token1"), store.acknowledged);

        Billing.getInstance().destroy();
        // After destroy, a purchase request adds nothing to the callback list.
        Billing.getInstance().purchaseProduct(activity, "coins", purchases::add);
        assertEquals(2, purchases.size());
    }
}
