// Stand-in for Google Mobile Ads' InterstitialAd (not served here): no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Shows an ad only once one is loaded, which never happens here. */
    public void show() {
    }
}
