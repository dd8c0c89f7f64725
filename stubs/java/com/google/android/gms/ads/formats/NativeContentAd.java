// Stand-in for Google Mobile Ads' NativeContentAd (not served here): no ad ever loads.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd extends NativeAd {
    public abstract CharSequence getAdvertiser();

    public abstract NativeAd.Image getLogo();
}
