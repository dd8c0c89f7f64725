/*
 * Shows the favourites from a Realm collection as a list of images and opens PictureActivity when
 * one is clicked. Each row loads its URL through Picasso at the stored preview size. A click
 * rebuilds Preview objects for every current favourite, serializes them with Gson and passes the
 * JSON on with the clicked URL and position.
 */
package com.rensalia.superheroes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.rensalia.superheroes.R;
import com.rensalia.superheroes.activities.PictureActivity;
import com.rensalia.superheroes.model.RealmFavourite;
import com.rensalia.superheroes.model.entities.Preview;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to show favourite pictures.
 */
public class MyRecyclerViewAdapter extends RealmRecyclerViewAdapter<RealmFavourite, MyRecyclerViewAdapter.MyViewHolder> {

    public static final String TAG = MyRecyclerViewAdapter.class.getSimpleName();
    int previewWidth;
    int previewHeight;
    /**
     * JSON of the favourites as they were at construction; setPreviewDimen and later data changes
     * do not rebuild it, and in this class it is only logged.
     */
    private String previewJson;

    /**
     * autoUpdate is passed on to RealmRecyclerViewAdapter; the width and height set both the
     * Picasso resize size and the size stored in each Preview.
     */
    public MyRecyclerViewAdapter(Context context, OrderedRealmCollection<RealmFavourite> data, boolean autoUpdate, int previewWidth, int previewHeight) {
        super(data, autoUpdate);

        setPreviewDimen(previewWidth, previewHeight);

        List<Preview> previews = new ArrayList<>();
        for (RealmFavourite realmFavourite : data) {
            previews.add(new Preview(realmFavourite.getId(), realmFavourite.getUrl(), realmFavourite.getTags(), previewWidth, previewHeight));
        }

        previewJson = new Gson().toJson(previews);
        Log.d(TAG, "previewJson: " + previewJson);
    }

    /**
     * Affects only later binds and clicks; rows already bound keep their images.
     */
    public void setPreviewDimen(int width, int height) {
        this.previewWidth = width;
        this.previewHeight = height;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_favourite, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final RealmFavourite item = getItem(position);

        // The progress bar is hidden only on a successful load; onError leaves it showing.
        Picasso.with(holder.itemView.getContext())
                .load(item.getUrl())
                .resize(previewWidth, previewHeight)
                .into(holder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {

                    }
                });

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
        LinearLayout linearLayout;

        public MyViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view);
            progressBar = itemView.findViewById(R.id.progress_bar);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens and is passed on as the index
                    // into the favourites as they are now, which may have changed since
                    // construction.
                    RealmFavourite favourite = getItem(getAdapterPosition());
                    // The list is built from getItem over the collection as it is at click time,
                    // so it matches the position passed on, unlike previewJson.
                    List<Preview> previews = new ArrayList<>();
                    for (int i = 0; i < getItemCount(); i++) {
                        RealmFavourite realmFavourite = getItem(i);
                        previews.add(new Preview(realmFavourite.getId(), realmFavourite.getUrl(), realmFavourite.getTags(), previewWidth, previewHeight));
                    }

                    // PictureActivity.start receives the clicked URL, the JSON of all favourites
                    // and the index of the clicked one in that JSON list.
                    PictureActivity.start(v.getContext(), favourite.getUrl(), new Gson().toJson(previews), getAdapterPosition());
                }
            });
        }

    }

}
