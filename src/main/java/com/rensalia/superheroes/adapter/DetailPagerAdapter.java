/*
 * Feeds a ViewPager with one inflated page per Preview. Each page loads its image with Picasso
 * from PAGES_URL, under the lower-cased type name and the preview's file name. Pages are added to
 * the container in instantiateItem and removed in destroyItem, and the page view itself is the
 * object that identifies a page. Taps and long presses on the image go to the one listener as
 * "click" and "long". Once an image loads, its bitmap is written as a JPEG into the cache images
 * folder under the same file name.
 */
package com.rensalia.superheroes.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rensalia.superheroes.R;
import com.rensalia.superheroes.model.VolleySingleton;
import com.rensalia.superheroes.model.entities.Preview;
import com.rensalia.superheroes.model.enums.PREVIEW_TYPE;
import com.rensalia.superheroes.util.OnItemClickListener;
import com.rensalia.superheroes.util.StorageHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One page per wallpaper, showing its image of the set type. A tap reports "click" and a long
 * press "long". A loaded image is kept in the image cache under its file name, for sharing.
 */
public class DetailPagerAdapter extends PagerAdapter {
    private static final String TAG = "DetailPagerAdapter";
    private final Activity activity;
    private final int pageLayout;
    private final OnItemClickListener listener;
    /**
     * Only Preview objects are added, and instantiateItem casts each one back to Preview.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Read only when a page is instantiated. A type set later applies to new pages, while pages
     * already built keep the image they loaded.
     */
    private PREVIEW_TYPE type = PREVIEW_TYPE.PIC_V;

    public DetailPagerAdapter(Activity activity, int pageLayout, OnItemClickListener listener) {
        this.activity = activity;
        this.pageLayout = pageLayout;
        this.listener = listener;
    }

    public void setOrientationType(PREVIEW_TYPE type) {
        this.type = type;
    }

    /**
     * Appends to the pages already held and never clears them, so calling it twice with the same
     * array shows every preview twice.
     */
    public void addItems(Preview[] previews) {
        items.addAll(Arrays.asList(previews));
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so comparing by identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = activity.getLayoutInflater().inflate(pageLayout, container, false);
        final ImageView imageView = page.findViewById(R.id.image_view);
        final ProgressBar progressBar = page.findViewById(R.id.progress_bar);
        String url = ((Preview) items.get(position)).getUrl();
        // The last path segment, for example "hero.jpg" from ".../walls/hero.jpg". A URL with no
        // slash gives lastIndexOf -1, so the whole URL is used.
        final String fileName = url.substring(url.lastIndexOf('/') + 1);
        // With PIC_V and "hero.jpg", this loads PAGES_URL + "/pic_v/hero.jpg".
        Picasso.with(activity)
                .load(String.format("%s/%s/%s", VolleySingleton.PAGES_URL, type.name().toLowerCase(), fileName))
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                        // Caching runs only after a successful load, so a failed image writes no
                        // file.
                        cache(((BitmapDrawable) imageView.getDrawable()).getBitmap(), fileName);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick("click");
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the click listener does not also
                // report "click".
                listener.onItemClick("long");
                return true;
            }
        });
        // The pager expects the page to be attached to the container before it is returned.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void cache(Bitmap bitmap, String fileName) {
        // The stream is closed by the try-with-resources block. An earlier file of the same name
        // is overwritten, and the JPEG quality is 90.
        try (FileOutputStream out = new FileOutputStream(StorageHelper.getCacheImage(activity, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // A failed write is only logged, and the page still shows its image.
            Log.e(TAG, "cache: " + e.getMessage());
        }
    }
}
