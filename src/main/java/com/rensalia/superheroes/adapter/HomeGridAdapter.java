/*
 * Feeds a RecyclerView grid with preview images and native ads mixed together. Previews are
 * appended both to previews and to mData, while loaded ads wait in nativeAds until enough previews
 * exist, and then one ad is spliced in after each full block of 24 previews. The size difference
 * between mData and previews gives the number of ads on screen, and both ad placement and the
 * click mapping from an adapter position back to a preview index rely on it. The class of each
 * mData entry picks the view type, and the view type picks the layout and holder. Clicks on
 * previews reach the host activity through ItemClickListener, and clearItems destroys every ad and
 * empties the lists before a fresh load.
 */
package com.rensalia.superheroes.adapter;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.gson.Gson;
import com.rensalia.superheroes.R;
import com.rensalia.superheroes.model.entities.Preview;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

public class HomeGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType from the class of each mData entry and matched
     * in onCreateViewHolder; any entry that is not an ad counts as TYPE_NORMAL.
     */
    public final static int TYPE_NORMAL = 0;
    public final static int TYPE_NATIVE_APP_AD = 1;
    public final static int TYPE_NATIVE_CONTENT_AD = 2;

    private int previewWidth;
    private int previewHeight;
    private LayoutInflater inflater;
    private ColorDrawable previewDrawable;
    public static final String TAG = HomeGridAdapter.class.getSimpleName();
    private NativeContentAd nativeContentAd;
    private NativeAppInstallAd nativeAppInstallAd;
    /**
     * Every preview added so far, without ads, in arrival order; its indices are the ones reported
     * to the click listener and serialized into previewsString.
     */
    private ArrayList<Preview> previews = new ArrayList<>();
    /**
     * Every ad handed in, in arrival order; the first getVisibleNativeAdCount() of them are the
     * ones already placed in mData, and the rest wait for more full pages of previews.
     */
    private ArrayList<NativeAd> nativeAds = new ArrayList<>();
    /**
     * The list the grid shows: the previews with ads inserted between them, so mData.size() -
     * previews.size() is the number of ads placed.
     */
    private ArrayList<Object> mData = new ArrayList<>();
    private ItemClickListener listener;
    /**
     * JSON of the whole previews list, rebuilt on each addItems call and passed unchanged with
     * every click.
     */
    private String previewsString;

    private int serverPreviewCount;

    /**
     * width and height are the size of one grid cell; they fix each preview holder's layout size
     * and the size Picasso resizes images to.
     */
    public HomeGridAdapter(Activity activity, int width, int height) {
        inflater = activity.getLayoutInflater();
        this.previewWidth = width;
        this.previewHeight = height;

        previewDrawable = new ColorDrawable(activity.getResources().getColor(R.color.preview_background_color));
        previewDrawable.setBounds(0, 0, width, height);

        // If the activity does not implement ItemClickListener, the cast exception is only printed
        // and listener stays null, so delivering preview clicks needs an activity that implements
        // it.
        try {
            listener = (ItemClickListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position, String preview, String previews);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad types get their ad layouts; every other type gets a preview cell of the fixed cell
        // size.
        if (viewType == TYPE_NATIVE_APP_AD) {
            NativeAppInstallAdView adView = (NativeAppInstallAdView) inflater
                    .inflate(R.layout.item_app_install_ad_2, parent, false);

            return new AppInstallAdViewHolder(adView);
        }

        if (viewType == TYPE_NATIVE_CONTENT_AD) {
            NativeContentAdView adView = (NativeContentAdView) inflater.inflate(R.layout.item_content_ad, parent, false);

            return new ContentAdViewHolder(adView);
        }

        View view = inflater.inflate(R.layout.grid_item, parent, false);
        return new MyViewHolder(view, previewWidth, previewHeight);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A preview is bound only into a preview holder; ad entries fall through to the ad
        // branches below.
        if (mData.get(position) instanceof Preview && holder instanceof MyViewHolder) {

            final MyViewHolder thumbnailHolder = (MyViewHolder) holder;
            Log.i(TAG, "onBindViewHolder: " + thumbnailHolder);

            if (mData.get(position) instanceof Preview) {
                final Preview item = (Preview) mData.get(position);

                // The bar is shown again on each bind because RecyclerView reuses holders from
                // earlier images; it is hidden only when Picasso reports success, so a failed load
                // leaves it visible.
                thumbnailHolder.progressBar.bringToFront();
                thumbnailHolder.progressBar.setVisibility(View.VISIBLE);

                Picasso.with(holder.itemView.getContext())
                        .load(item.getUrl())
                        .resize(previewWidth, previewHeight)
                        .into(thumbnailHolder.thumbnail, new Callback() {
                            @Override
                            public void onSuccess() {
                                thumbnailHolder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {

                            }
                        });
                // The click reads the holder's adapter position when it happens, not the bound
                // position, so ads inserted after binding are counted when getWallpaperPosition
                // turns it into an index in previews.
                thumbnailHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(getWallpaperPosition(thumbnailHolder.getAdapterPosition()), item.getUrl(), previewsString);
                    }
                });
            }
        }

        if (holder instanceof AppInstallAdViewHolder) {
            AppInstallAdViewHolder appInstallAdViewHolder = (AppInstallAdViewHolder) holder;
            Log.i(TAG, "onBindViewHolder: " + appInstallAdViewHolder);
            if (mData.get(position) instanceof NativeAppInstallAd) {
                //Ad is already loaded, Binding data with a View
                appInstallAdViewHolder.populateView((NativeAppInstallAd) mData.get(position));
            } else {
                // An ad holder whose position does not hold an ad of its own kind is hidden
                // instead of populated.
                appInstallAdViewHolder.itemView.setVisibility(View.GONE);
            }
        }

        if (holder instanceof ContentAdViewHolder) {
            ContentAdViewHolder contentAdViewHolder = (ContentAdViewHolder) holder;
            Log.i(TAG, "onBindViewHolder: " + contentAdViewHolder);
            if (mData.get(position) instanceof NativeContentAd) {
                //Ad is already loaded, Binding data with a View
                contentAdViewHolder.populateView((NativeContentAd) mData.get(position));
            } else {
                contentAdViewHolder.itemView.setVisibility(View.GONE);
            }
        }
    }

    // Maps an adapter position to the position in the previews list, skipping inserted ads.
    private int getWallpaperPosition(int i) {

        // Ads sit at positions 25k + 24 for k = 0, 1, 2, that is 24, 49 and 74, so positions below
        // 24 come before any ad and map to themselves.
        int adCount = getVisibleNativeAdCount();
        int position = i;

        if (adCount != 0 && i >= 24) {

            // Past the last ad slot, adCount * 25 - 1, every ad lies in front of i and all are
            // subtracted; e.g. with 2 ads, position 60 maps to preview 58.
            if (i > adCount * 25 - 1) {
                position -= adCount;
            } else {

                int n = 0;
                int tempCount = adCount;

                // Otherwise the ad slots are tried from the highest down, and the first one below
                // i gives the count of ads in front of it; e.g. with 3 ads and i = 30, counter 2
                // gives n = 49, not passed, then counter 1 gives n = 24, so 30 maps to preview 29.
                for (int counter = adCount - 1; counter > 0; counter--) {
                    n = counter * 25 - 1;
                    if (i > n) {
                        position -= counter;
                        tempCount = counter;
                        break;
                    }
                    tempCount = counter;
                }

                if (i < n)
                    position = i - tempCount - 1;
            }

        }
        return position;
    }

    @Override
    public int getItemCount() {
        return this.mData.size();
    }

    /**
     * Ads are destroyed before nativeAds is cleared, because the loop needs the references;
     * afterward no ads are shown or queued, so placement restarts from the first page once new ads
     * arrive.
     */
    public void clearItems() {
        mData.clear();
        previews.clear();

        if (nativeAppInstallAd != null) {
            nativeAppInstallAd.destroy();
        }

        if (nativeContentAd != null) {
            nativeContentAd.destroy();
        }

        nativeContentAd = null;
        nativeAppInstallAd = null;

        for (NativeAd nativeAd : nativeAds) {
            if (nativeAd instanceof NativeAppInstallAd) {
                ((NativeAppInstallAd) nativeAd).destroy();
            }

            if (nativeAd instanceof NativeContentAd) {
                ((NativeContentAd) nativeAd).destroy();
            }
        }
        nativeAds.clear();

        notifyDataSetChanged();
    }

    /**
     * New previews go to the end of both lists, so ads already placed keep their slots, and any
     * waiting ads are then placed if new full pages appeared.
     */
    public void addItems(Preview[] items) {
        mData.addAll(Arrays.asList(items));
        previews.addAll(Arrays.asList(items));

        // Gson serializes the whole previews list, not only the new batch, and every "ico_v" in
        // the JSON text is then replaced with "pic_v".
        previewsString = new Gson().toJson(previews);
        previewsString = previewsString.replaceAll("ico_v", "pic_v");

        if (shouldAddNativeAd()) {
            activateNativeAd();
        }
        // The start index uses mData.size() after any ads were inserted above.
        notifyItemRangeInserted(mData.size() - items.length, items.length);
    }

    /**
     * The ad is inserted only at an existing index; at or past the end it is not placed and stays
     * waiting in nativeAds. For example, with exactly 24 previews the first ad, aimed at slot 24,
     * is not shown until more previews arrive and placement runs again.
     */
    public void addNativeContentAdItem(NativeContentAd nativeContentAd, int position) {
        if (position < getItemCount()) {
            Log.i(TAG, "addNativeContentAdItem: " + position);
            mData.add(position, nativeContentAd);
            notifyItemInserted(position);
        }
    }

    public void addNativeAppInstallAdItem(NativeAppInstallAd nativeAppInstallAd, int position) {
        if (position < getItemCount()) {
            Log.i(TAG, "addNativeAppInstallAdItem: " + position);
            mData.add(position, nativeAppInstallAd);
            notifyItemInserted(position);
        }

    }

    @Deprecated
    public NativeContentAd getNativeContentAd() {
        return nativeContentAd;
    }

    @Deprecated
    public NativeAppInstallAd getNativeAppInstallAd() {
        return nativeAppInstallAd;
    }

    private int getAllNativeAdCount() {
        return nativeAds.size();
    }

    /**
     * Counts placed ads by subtracting the preview count, which relies on mData holding exactly
     * the previews plus the inserted ads.
     */
    public int getVisibleNativeAdCount() {

        return mData.size() - previews.size();
    }

    /**
     * Queues a loaded ad and places it at once if some full page of previews still lacks an ad.
     */
    public void addNativeAppInstallAd(NativeAppInstallAd nativeAppInstallAd) {

        nativeAds.add(nativeAppInstallAd);
        if (shouldAddNativeAd()) {
            Log.i(TAG, "addNativeAppInstallAd: ");
            activateNativeAd();
        }
    }

    public void addNativeContentAd(NativeContentAd nativeContentAd) {
        nativeAds.add(nativeContentAd);
        if (shouldAddNativeAd()) {
            Log.i(TAG, "addNativeContentAd: " + nativeContentAd);
            activateNativeAd();
        }
    }

    /**
     * Places loaded ads that are not shown yet, one after each full page of 24 previews, and never
     * more than the number of full pages. E.g. 60 previews give 2 pages; with 3 loaded ads and
     * none shown, placeCount is 2 and ads go to slots 24 and 49.
     */
    private void activateNativeAd() {

        int pageCount = previews.size() / 24;
        if (pageCount == 0 || getAllNativeAdCount() == 0) {
            return;
        }

        // waitingAdCount is loaded ads not yet placed; freePageCount is full pages still without
        // an ad.
        int waitingAdCount = getAllNativeAdCount() - getVisibleNativeAdCount();
        int freePageCount = pageCount - getVisibleNativeAdCount();
        int visibleAdCount = getVisibleNativeAdCount();

        if (waitingAdCount <= 0 || freePageCount <= 0) return;

        int placeCount = Math.min(freePageCount, waitingAdCount);

        for (int i = 0; i < placeCount; i++) {
            if (getAllNativeAdCount() == 0)
                return;

            // Stops once nativeAds has no entry at index visibleAdCount + i.
            if ((visibleAdCount + i) > getAllNativeAdCount() || (visibleAdCount + i) == getAllNativeAdCount()) {
                return;
            }

            NativeAd nativeAd = nativeAds.get(visibleAdCount + i);
            // visibleAdCount is read before the loop, so ad k = visibleAdCount + i is the next
            // queued ad; it goes after its (k + 1)-th block of 24, shifted by the k ads in front
            // of it, e.g. k = 2 gives 3 * 24 + 2 = 74.
            int adPosition = ((visibleAdCount + i) + 1) * 24 + (visibleAdCount + i);

            if (nativeAd instanceof NativeAppInstallAd) {
                addNativeAppInstallAdItem((NativeAppInstallAd) nativeAd, adPosition);
            }

            if (nativeAd instanceof NativeContentAd) {
                addNativeContentAdItem((NativeContentAd) nativeAd, adPosition);
            }

        }
    }

    /**
     * True when a full page of 24 previews still lacks an ad and a loaded ad is waiting; e.g. 50
     * previews with 1 ad shown and 2 loaded give pageCount 2, and both 1 < 2 and 2 > 1 hold.
     */
    public boolean shouldAddNativeAd() {

        int pageCount = previews.size() / 24;
        return mData.size() >= previews.size() && getVisibleNativeAdCount() < pageCount && getAllNativeAdCount() > getVisibleNativeAdCount();
    }

    /**
     * True while the number of loaded ads does not exceed the number of full pages; e.g. 48
     * previews give 2 pages, so this stays true until a third ad is held, one more than can be
     * placed.
     */
    public boolean shouldLoadMoreAds() {
        int pageCount = previews.size() / 24;

        return nativeAds.size() <= pageCount;
    }

    public void setServerPreviewCount(int serverPreviewCount) {
        this.serverPreviewCount = serverPreviewCount;
    }

    public int getServerPreviewCount() {
        return this.serverPreviewCount;
    }

    @Override
    public int getItemViewType(int position) {
        Object itemAtPosition = mData.get(position);

        if (itemAtPosition instanceof NativeAppInstallAd) {
            return TYPE_NATIVE_APP_AD;
        }

        if (itemAtPosition instanceof NativeContentAd) {
            return TYPE_NATIVE_CONTENT_AD;
        }

        return TYPE_NORMAL;
    }

    /**
     * Each preview cell is forced to the given width and height through RecyclerView.LayoutParams,
     * and starts with its progress bar visible above the image.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        ProgressBar progressBar;

        MyViewHolder(View itemView, int width, int height) {
            super(itemView);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(width, height));
            progressBar = itemView.findViewById(R.id.progress_bar);
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
            thumbnail = itemView.findViewById(R.id.image_view);
        }
    }
}
