/*
 * Tracks which editions the user owns, as a set of one-time product SKUs and a map of subscription
 * records keyed by SKU, both mirrored to Preferences as delimited strings. The constructor loads
 * both from storage, and each change made by activateCoupon or onNewPurchase is written back at
 * once. isPurchased answers ownership for a given day: a one-time entry always counts, otherwise
 * any valid subscription whose time span contains that day does.
 */
package com.cybetec.billing;

import com.android.billingclient.api.Purchase;
import com.cybetec.module.application.Preferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PurchasedEditions {

    private Set<String> mOneTimeProducts = new HashSet<>();

    private final Map<String, Subscription> mSubscriptions = new HashMap<>();

    public PurchasedEditions() {
        restoreProducts();
        restoreSubscriptions();
    }

    /**
     * Compared field by field so onNewPurchase can skip saving when a purchase repeats the stored
     * record.
     */
    private static class Subscription {
        long startTime;
        long expiryTime;
        boolean isValid;

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Subscription) {
                Subscription s = (Subscription) obj;
                return s.isValid == isValid && s.expiryTime == expiryTime && s.startTime == startTime;
            }
            return false;
        }
    }

    /**
     * todayDate is parsed as yyyy-MM-dd in the default time zone to that day's midnight in
     * milliseconds; an unparsable date yields false unless a one-time entry matched. Both bounds
     * are exclusive, so a day exactly at startTime or expiryTime does not count.
     */
    public boolean isPurchased(String edition, String todayDate) {
        // If there is one-time purchase, it is active all the time
        if (mOneTimeProducts.contains(edition)) {
            return true;
        }

        // search in subscriptions
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            long present = format.parse(todayDate).getTime();
            for (Subscription s : mSubscriptions.values()) {
                if (s.isValid && present > s.startTime && present < s.expiryTime) {
                    return true;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True for any stored record under this key, whether or not it is valid or expired.
     */
    public boolean hasSubscription(String editionNumber) {
        return mSubscriptions.containsKey(editionNumber);
    }

    /**
     * Returns false and writes nothing when the edition is already owned as a one-time product.
     */
    public boolean activateCoupon(String edition) {
        if (!mOneTimeProducts.contains(edition)) {
            mOneTimeProducts.add(edition);
            saveProducts();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the stored state changed and was saved. A subscription record gets
     * startTime 0 and the purchase time as expiryTime; a one-time SKU is added when the state code
     * is 0 and removed when it is not.
     */
    public boolean onNewPurchase(Purchase purchase, boolean isSubscription) {
        boolean isStateValid = purchase.getPurchaseState() == 0;
        String sku = purchase.getSku();
        if (isSubscription) {
            Subscription newSubs = new Subscription();
            newSubs.isValid = isStateValid;
            newSubs.startTime = 0;
            newSubs.expiryTime = purchase.getPurchaseTime();
            Subscription subs = mSubscriptions.get(sku);
            if (subs == null || !newSubs.equals(subs)) {
                mSubscriptions.put(sku, newSubs);
                saveSubscriptions();
                return true;
            }
        } else {
            boolean containsSKU = mOneTimeProducts.contains(sku);
            if (isStateValid && !containsSKU) {
                mOneTimeProducts.add(sku);
                saveProducts();
                return true;
            } else if (!isStateValid && containsSKU) {
                mOneTimeProducts.remove(sku);
                saveProducts();
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the SKUs with % in set iteration order, e.g. a and b become a%b; a SKU containing %
     * would be split apart on restore.
     */
    private void saveProducts() {
        StringBuilder builder = new StringBuilder();
        Iterator<String> it = mOneTimeProducts.iterator();
        while (it.hasNext()) {
            builder.append(it.next());
            if (it.hasNext()) {
                builder.append("%");
            }
        }
        Preferences.getInstance().setBillingProducts(builder.toString());
    }

    private void restoreProducts() {
        String products = Preferences.getInstance().getBillingProducts();
        if (products != null) {
            for (String edition : products.split("%")) {
                mOneTimeProducts.add(edition);
            }
        }
    }

    /**
     * Each record is written as sku~start~expiry~valid and records are joined by %, e.g.
     * gold~0~1600~true%silver~0~1700~false, the layout restoreSubscriptions reads back.
     */
    private void saveSubscriptions() {
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String, Subscription>> it = mSubscriptions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Subscription> next = it.next();
            builder.append(next.getKey());
            builder.append("~");
            builder.append(next.getValue().startTime);
            builder.append("~");
            builder.append(next.getValue().expiryTime);
            builder.append("~");
            builder.append(next.getValue().isValid);
            if (it.hasNext()) {
                builder.append("%");
            }
        }
        Preferences.getInstance().setBillingSubs(builder.toString());
    }

    private void restoreSubscriptions() {
        String subs = Preferences.getInstance().getBillingSubs();
        if (subs != null) {
            for (String edition : subs.split("%")) {
                // Expects four ~-separated fields in the order saveSubscriptions writes them; a
                // record with fewer fields throws.
                String[] editionArr = edition.split("~");
                Subscription s = new Subscription();
                s.startTime = Long.valueOf(editionArr[1]);
                s.expiryTime = Long.valueOf(editionArr[2]);
                s.isValid = Boolean.valueOf(editionArr[3]);
                mSubscriptions.put(editionArr[0], s);
            }
        }
    }
}
