// Stand-in for Google Mobile Ads' NativeAppInstallAd (not served here): no ad ever loads.
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd extends NativeAd {
    public abstract NativeAd.Image getIcon();
}
