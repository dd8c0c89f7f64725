package com.rensalia.superheroes.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.rensalia.superheroes.R;

import java.util.List;

/**
 * RecyclerView holder for a native content ad. The item view must be a NativeContentAdView,
 * because it is cast directly.
 */
public class ContentAdViewHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "ContentAdViewHolder";
    public NativeContentAdView mAdView;

    /**
     * Initializes the ContentAdViewHolder by wrapping the given view and registering
     * its asset views with the NativeContentAdView.
     *
     * @param view The view to use for this RecyclerView item
     */
    public ContentAdViewHolder(View view) {
        super(view);

        /*
         * The AdView of type NativeContentAdView acts as a wrapper for the
         * native ad's view.
         */
        mAdView = (NativeContentAdView) view;

        /*
         * Register individual views with the {@link NativeContentAdView} wrapper. This
         * lets the SDK know which views will be handling certain types of assets
         * so that it can wire all touches and other interactions.
         */
        mAdView.setHeadlineView(mAdView.findViewById(R.id.contentad_headline));
        mAdView.setImageView(mAdView.findViewById(R.id.contentad_image));
        mAdView.setBodyView(mAdView.findViewById(R.id.contentad_body));
        mAdView.setCallToActionView(mAdView.findViewById(R.id.contentad_call_to_action));
        mAdView.setLogoView(mAdView.findViewById(R.id.contentad_logo));
        mAdView.setAdvertiserView(mAdView.findViewById(R.id.contentad_advertiser));

    }

    /**
     * Populates the NativeContentAdView with the given Native Ad.
     *
     * @param ad The Native Ad object
     */
    public void populateView(NativeContentAd ad) {
        // The headline, body, call-to-action and advertiser views are cast to TextView, so the
        // layout must use TextViews for those ids.
        Log.i(TAG, "populateView: ");
        ((TextView) mAdView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) mAdView.getBodyView()).setText(ad.getBody());
        ((TextView) mAdView.getCallToActionView()).setText(ad.getCallToAction());
        ((TextView) mAdView.getAdvertiserView()).setText(ad.getAdvertiser());

        // Images may be missing, so only the first one is shown when present, and none is left
        // from an ad this recycled row showed before.
        List<NativeAd.Image> images = ad.getImages();

        if (images != null && images.size() > 0) {
            ((ImageView) mAdView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        } else {
            ((ImageView) mAdView.getImageView()).setImageDrawable(null);
        }

        // The logo may be missing as well.
        NativeAd.Image logoImage = ad.getLogo();
        if (logoImage != null) {
            ((ImageView) mAdView.getLogoView()).setImageDrawable(logoImage.getDrawable());
        } else {
            ((ImageView) mAdView.getLogoView()).setImageDrawable(null);
        }

        // The ad is bound after its assets are filled in, so the SDK handles touches on the
        // registered views for this ad.
        mAdView.setNativeAd(ad);
        // The row becomes visible only once an ad has been bound to it.
        mAdView.setVisibility(View.VISIBLE);
    }
}
