/*
 * Opens a grid screen of the stored favourites. The grid has as many columns as the columns_count
 * resource, and each cell's width is the screen width minus both side paddings, split evenly
 * between them. The adapter is handed every RealmFavourite in the default Realm.
 */
package com.rensalia.superheroes.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.rensalia.superheroes.R;
import com.rensalia.superheroes.adapter.MyRecyclerViewAdapter;
import com.rensalia.superheroes.model.RealmFavourite;
import com.rensalia.superheroes.util.Utils;

import io.realm.Realm;

/**
 * Grid of the favourite wallpapers; a tap opens them in PictureActivity.
 */
public class FavouritesActivity extends AppCompatActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, FavouritesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.favourites);
        int columns = getResources().getInteger(R.integer.columns_count);
        // Cells as wide as the main grid's, in the 9:16 portrait shape.
        int width = (Utils.getScreenMetric(this).widthPixels
                - 2 * getResources().getDimensionPixelSize(R.dimen.side_padding)) / columns;
        RecyclerView recyclerView = findViewById(R.id.recycler_grid);
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        // The findAll results are live Realm results, so the list follows favourites added or
        // removed later. For example, a 1080 px screen with 16 px side padding and 3 columns gives
        // cells (1080 - 32) / 3 = 349 wide and 16 * 349 / 9 = 620 tall.
        recyclerView.setAdapter(new MyRecyclerViewAdapter(this,
                Realm.getDefaultInstance().where(RealmFavourite.class).findAll(), true, width, 16 * width / 9));
    }
}
