/*
 * Lets the user remove ads through Google Play in-app billing, and shows when this is already
 * active. A non-empty "ads" preference marks the purchase; it is checked on create and written
 * whenever the inventory or a purchase confirms SKU_PREMIUM. The button first queries the
 * inventory. An owned item is restored locally; otherwise the purchase flow is launched and
 * reports to mPurchaseFinishedListener. mHelper is created on first use by either path and then
 * shared.
 */
package com.telnovel.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telnovel.weather.util.IabHelper;
import com.telnovel.weather.util.IabResult;
import com.telnovel.weather.util.Inventory;
import com.telnovel.weather.util.Purchase;

public class PremiumActivity extends AppCompatActivity {
    Button btnPremium;
    TextView tvActive;
    Context ctx;
    /**
     * This product id is both checked in the inventory and bought in the purchase flow.
     */
    private static final String SKU_PREMIUM = "remove_ads";
    public IabHelper mHelper;
    private FirebaseAnalytics mFirebaseAnalytics;
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the window's open and close animations.
        this.getWindow().setWindowAnimations(0);
        setContentView(R.layout.activity_premium);
        ctx = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btnPremium = (Button) findViewById(R.id.btnPremium);
        tvActive = (TextView) findViewById(R.id.tvActive);
        btnPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsumeAdsRemover();
            }
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Any non-empty value counts as bought; "1" is what the listeners store.
        String ads = PreferenceManager.getDefaultSharedPreferences(ctx).getString("ads", "");
        if(!ads.equals(""))
            AfterBuy();
    }

    /**
     * Hides the buy button and shows the active notice; called at start-up and after each
     * confirmed purchase.
     */
    private void AfterBuy()
    {
        btnPremium.setVisibility(View.GONE);
        tvActive.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The button's entry point: on first use it sets up the helper, and after that it queries the
     * owned items. A setup failure shows a fixed message, and an exception from the query shows
     * the generic error string.
     */
    public void ConsumeAdsRemover()
    {
        if(mHelper == null)
        {
            mHelper = new IabHelper(ctx, base64EncodedPublicKey);

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(IabResult result) {

                    if (!result.isSuccess()) {
                        Alert("Problem setting up In-app Billing");
                    }
                    else{
                        try {
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                        catch(Exception ex) {
                            Alert(ctx.getString(R.string.error));
                        }
                    }
                }
            });

        }
        else{
            try {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
            catch(Exception ex) {
                Alert(ctx.getString(R.string.error));
            }
        }
    }

    /**
     * An owned SKU_PREMIUM restores the ad-free state and stores "ads"="1"; otherwise the purchase
     * flow starts. A failed query changes nothing and shows no dialog.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (!result.isFailure()) {

                if(inventory.hasPurchase(SKU_PREMIUM)){
                    AfterBuy();

                    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                    e.putString("ads", "1");
                    // commit writes synchronously, so the flag is saved before the dialog appears.
                    e.commit();

                    Alert(ctx.getString(R.string.ads_removed));
                }
                else{
                    BuyAdsRemover();
                }
            }
        }
    };

    /**
     * Shows the consume outcome as a dialog: "Consumed" on success, otherwise the helper's
     * message.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (result.isSuccess()){
                Alert("Consumed");
            }
            else {
                Alert(result.getMessage());
            }
        }
    };

    /**
     * Modal dialog with only an OK button; setCancelable(false) means back presses and outside
     * taps do not dismiss it.
     */
    private void Alert(String message)
    {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(ctx);

        builder1.setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                })
                .setCancelable(false);
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Uses the same lazy setup as ConsumeAdsRemover, then launches the purchase of SKU_PREMIUM
     * with request code 10001 and an empty payload. Any exception shows the generic error string.
     */
    public void BuyAdsRemover()
    {
        if(mHelper == null)
        {
            mHelper = new IabHelper(this, base64EncodedPublicKey);

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(IabResult result) {

                    if (!result.isSuccess()) {
                        Alert("Problem setting up In-app Billing");
                    }
                    else{
                        try {
                            mHelper.launchPurchaseFlow((Activity) ctx, SKU_PREMIUM, 10001,
                                    mPurchaseFinishedListener, "");
                        }
                        catch(Exception ex) {
                            Alert(ctx.getString(R.string.error));
                        }
                    }
                }
            });

        }
        else{
            try {
                mHelper.launchPurchaseFlow((Activity) ctx, SKU_PREMIUM, 10001,
                        mPurchaseFinishedListener, "");
            }
            catch(Exception ex) {
                Alert(ctx.getString(R.string.error));
            }
        }
    }

    /**
     * A failure shows the result text and stops. Success for SKU_PREMIUM stores "ads"="1", updates
     * the screen and confirms with a dialog. Success for any other SKU does nothing.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure()) {
                Alert("Error purchasing: " + result);
                return;
            }
            else if (purchase.getSku().equals(SKU_PREMIUM)){
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                e.putString("ads", "1");
                e.commit();
                AfterBuy();
                Alert(ctx.getString(R.string.ads_removed));
            }
        }
    };
}
