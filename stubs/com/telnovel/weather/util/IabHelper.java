// Stand-in for the billing helper IabHelper (Google Play in-app billing sample helper, which
// talks to the Play Store app). There is no Play Store here, so this stand-in answers "unpaid":
// set-up succeeds, the inventory holds no purchase, every purchase flow fails and no activity
// result is ever handled. Callbacks are delivered synchronously, before the call returns.
package com.telnovel.weather.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final List<String> ownedSkus = new ArrayList<String>();

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /** Reports the owned purchases: none, unless a test added one with addOwnedPurchase. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (String sku : ownedSkus) inventory.addPurchase(new Purchase(sku));
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    /** Always fails: nothing can be bought through the stand-in. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Purchase not available: billing stand-in"), null);
    }

    /** No purchase flow ever starts an activity, so no result is ever the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * TEST-ONLY (not in the real helper, never called by the app): marks sku as owned, so later
     * inventory queries on this helper report it.
     */
    public void addOwnedPurchase(String sku) {
        if (!ownedSkus.contains(sku)) ownedSkus.add(sku);
    }
}
