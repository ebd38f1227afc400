/*
 * Checks that PurchasedEditions records each coupon and purchase once, keeps them for a new
 * instance, and lets a subscription cover editions dated before its purchase time. It also checks
 * that a later state-1 purchase of a product makes it no longer purchased.
 */
package com.cybetec.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.cybetec.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchasedEditionsTest extends TestApp
{
    private static Purchase purchase(String sku, int state, long time) throws Exception
    {
        // Builds a Purchase from JSON with only product id, state and time; the signature is fixed
        // text.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseTime\":" + time + "}", "signature");
    }

    @Test
    public void keepsProductsCouponsAndSubscriptionsAcrossRestarts() throws Exception
    {
        TestApp.start();
        PurchasedEditions editions = new PurchasedEditions();

        assertTrue(editions.activateCoupon("ed1"));
        // Repeating the same coupon or purchase returns false, so each true/false pair shows it is
        // stored once.
        assertFalse(editions.activateCoupon("ed1"));
        assertTrue(editions.onNewPurchase(purchase("ed2", 0, 0), false));
        assertFalse(editions.onNewPurchase(purchase("ed2", 0, 0), false));
        long until = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2027-01-01").getTime();
        assertTrue(editions.onNewPurchase(purchase("monthly", 0, until), true));
        assertFalse(editions.onNewPurchase(purchase("monthly", 0, until), true));

        // A fresh instance must see everything the first one recorded.
        editions = new PurchasedEditions();
        assertTrue(editions.isPurchased("ed1", "2030-01-01"));
        assertTrue(editions.isPurchased("ed2", "2030-01-01"));
        assertTrue(editions.hasSubscription("monthly"));
        // ed3 was never bought, so only the subscription covers it: yes for a date before the
        // subscription's purchase time, no for a date after it.
        assertTrue(editions.isPurchased("ed3", "2026-12-17"));
        assertFalse(editions.isPurchased("ed3", "2027-02-01"));

        assertTrue(editions.onNewPurchase(purchase("ed2", 1, 0), false));
        assertFalse(editions.isPurchased("ed2", "2030-01-01"));
    }
}
