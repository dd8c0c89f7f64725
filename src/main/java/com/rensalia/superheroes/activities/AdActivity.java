package com.rensalia.superheroes.activities;

import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.rensalia.superheroes.model.VolleySingleton;
import com.rensalia.superheroes.util.listeners.ErrorListener;

/**
 * Base of the screens that show ads: a banner unless it is not wanted or the user is premium,
 * and an interstitial that can be shown once loaded.
 */
public abstract class AdActivity extends BillingActivity {
    private InterstitialAd mInterstitialAd;

    /**
     * Runs before anything else in onCreate, so window features can still be requested.
     */
    void doBeforeOnCreate() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        doBeforeOnCreate();
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        if (!shouldShowBannerAd() || mIsPremium) {
            findViewById(getBannerViewGroupId()).setVisibility(View.GONE);
        }
        mInterstitialAd = new InterstitialAd(this);
        if (!mIsPremium) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    protected abstract int getContentView();

    protected abstract int getBannerViewGroupId();

    protected abstract boolean shouldShowBannerAd();

    protected boolean shouldShowInterstitialAd() {
        return !mIsPremium && mInterstitialAd.isLoaded();
    }

    protected void showInterstitialAd() {
        mInterstitialAd.show();
    }

    /**
     * Tells the service that wallpaper id was downloaded once more.
     */
    protected void incrementDownloadCount(int id) {
        String url = String.format("%s?action=download&id=%d", VolleySingleton.WALLPAPERS_API_URL, id);
        VolleySingleton.getInstance(this).addToRequestQueue(
                new StringRequest(Request.Method.GET, url, null, new ErrorListener(this, "AdActivity")));
    }
}
