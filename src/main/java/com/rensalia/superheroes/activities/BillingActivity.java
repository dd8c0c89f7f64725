package com.rensalia.superheroes.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.IabHelper;

/**
 * Knows whether the user owns the Remove Ads item (mIsPremium) once onCreate has run, and starts
 * its purchase.
 */
public abstract class BillingActivity extends AppCompatActivity {
    static final String SKU_REMOVE_ADS = "remove_ads";
    static final int PURCHASE_REQUEST_CODE = 10001;

    boolean mIsPremium;
    IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new IabHelper(this);
        mIsPremium = mHelper.isOwned(SKU_REMOVE_ADS);
        // Told once the subclass has finished its own onCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onQueryPremiumFinished(true);
            }
        });
    }

    void onQueryPremiumFinished(boolean success) {
    }

    void purchaseRemoveAds() {
        mHelper.launchPurchaseFlow(this, SKU_REMOVE_ADS, PURCHASE_REQUEST_CODE);
    }
}
