/*
 * Binds a native app install ad to a RecyclerView item view. The constructor tells the ad view
 * once which child views hold which asset. populateView then fills those children from a loaded
 * ad, registers the ad with the view and shows it.
 */
package com.rensalia.superheroes.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.rensalia.superheroes.R;

import java.util.List;

/**
 * RecyclerView holder for a native app install ad. The item view must be a
 * NativeAppInstallAdView, because it is cast directly.
 */
public class AppInstallAdViewHolder extends RecyclerView.ViewHolder {
    public NativeAppInstallAdView mAdView;

    /**
     * The R.id.appinstall_* children must exist in the item layout. Any that is missing is
     * registered as null, and populateView then fails when it casts and uses it.
     */
    public AppInstallAdViewHolder(View view) {
        super(view);
        mAdView = (NativeAppInstallAdView) view;
        mAdView.setHeadlineView(mAdView.findViewById(R.id.appinstall_headline));
        mAdView.setImageView(mAdView.findViewById(R.id.appinstall_image));
        mAdView.setBodyView(mAdView.findViewById(R.id.appinstall_body));
        mAdView.setCallToActionView(mAdView.findViewById(R.id.appinstall_call_to_action));
        mAdView.setIconView(mAdView.findViewById(R.id.appinstall_icon));
    }

    public void populateView(NativeAppInstallAd ad) {
        ((TextView) mAdView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) mAdView.getBodyView()).setText(ad.getBody());
        ((TextView) mAdView.getCallToActionView()).setText(ad.getCallToAction());

        List<NativeAd.Image> images = ad.getImages();
        // A holder may be reused for another ad. An ad with no images or no icon therefore clears
        // the view, so the previous ad's picture does not stay on screen.
        if (images != null && images.size() > 0) {
            ((ImageView) mAdView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        } else {
            ((ImageView) mAdView.getImageView()).setImageDrawable(null);
        }
        NativeAd.Image icon = ad.getIcon();
        if (icon != null) {
            ((ImageView) mAdView.getIconView()).setImageDrawable(icon.getDrawable());
        } else {
            ((ImageView) mAdView.getIconView()).setImageDrawable(null);
        }

        // The assets are filled in before the ad is registered with the view, and the view is made
        // visible only after that.
        mAdView.setNativeAd(ad);
        mAdView.setVisibility(View.VISIBLE);
    }
}
