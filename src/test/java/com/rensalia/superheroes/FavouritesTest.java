/*
 * Robolectric tests of favourites and of the picture screen's banner. Each test starts the
 * wallpaper server, builds MainActivity and taps a grid cell to get the PictureActivity intent.
 * The heart helper clicks the favourite button and checks three things together: the toast, the
 * button's top icon and the number of stored RealmFavourite rows. The second test keeps one
 * FavouritesActivity open while favourites are added and removed from picture screens, and checks
 * that its grid follows the stored data.
 */
package com.rensalia.superheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.IabHelper;
import com.rensalia.superheroes.activities.FavouritesActivity;
import com.rensalia.superheroes.activities.MainActivity;
import com.rensalia.superheroes.activities.PictureActivity;
import com.rensalia.superheroes.adapter.DetailPagerAdapter;
import com.rensalia.superheroes.model.RealmFavourite;
import com.rensalia.superheroes.model.entities.Preview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import wallpaperserver.WallpaperServer;

/** Jobs 9 (favourite), 13 (favourites screen) and 18 (the picture screen's banner). */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * Kept from tapFirstCell, so a test can tap further cells and open the menu on the same main
     * screen.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        // Without this reset, the remove_ads ownership marked in bannerOnlyForNonPremium would
        // make later tests premium.
        IabHelper.resetForTest();
    }

    /** Taps the first cell of the main grid and returns the intent it starts. */
    private Intent tapFirstCell() throws Exception {
        // The server must be running before MainActivity is built, so that its grid has cells to
        // tap.
        WallpaperServer.startDefault();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return TestSupport.tapCell(main, 0);
    }

    private static PictureActivity picture(Intent intent) {
        return Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
    }

    /** Clicks the heart and checks the toast, the icon and the number of stored favourites. */
    private static void heart(PictureActivity picture, int toast, int icon, int stored) {
        Button button = picture.findViewById(R.id.favourite_button);
        button.performClick();
        TestSupport.frame();
        assertEquals(picture.getString(toast), ShadowToast.getTextOfLatestToast());
        // Index 1 of getCompoundDrawables is the top drawable, which is where the heart icon is
        // checked.
        assertEquals(icon, shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId());
        assertEquals(stored, Realm.getDefaultInstance().where(RealmFavourite.class).findAll().size());
    }

    @Test
    public void heartAddsAndRemovesTheFavourite() throws Exception {
        Intent intent = tapFirstCell();
        PictureActivity picture = picture(intent);
        heart(picture, R.string.message_favourite_success, R.drawable.ic_favorite_32dp, 1);
        RealmFavourite favourite = Realm.getDefaultInstance().where(RealmFavourite.class).findFirst();
        // The intent's ID extra must equal the last path segment of the stored URL, that is, the
        // wallpaper's file name.
        assertEquals(intent.getStringExtra(PictureActivity.ID),
                favourite.getUrl().substring(favourite.getUrl().lastIndexOf('/') + 1));
        heart(picture, R.string.message_favourite_removal, R.drawable.ic_favorite_border_32dp, 0);
    }

    @Test
    public void favouritesScreenListsOpensAndDropsTheFavourite() throws Exception {
        Intent intent = tapFirstCell();
        heart(picture(intent), R.string.message_favourite_success, R.drawable.ic_favorite_32dp, 1);
        // As after a restart: the favourites are read back from the files folder.
        Realm.init(main.getApplication());
        // The favourites screen is reached through the main menu item, and the intent it starts is
        // built into the activity under test.
        shadowOf(main).clickMenuItem(R.id.favourites);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FavouritesActivity.class.getName(), started.getComponent().getClassName());
        FavouritesActivity favourites = Robolectric.buildActivity(FavouritesActivity.class, started).setup().get();
        final RecyclerView list = favourites.findViewById(R.id.recycler_grid);
        // The favourite from the first heart must show as the only cell.
        TestSupport.await("the favourite's cell", () -> list.getChildCount() == 1);
        // Cell 1 of the main grid is marked as a favourite while the favourites screen stays open.
        // Its list must grow to two cells without the screen being rebuilt.
        heart(picture(TestSupport.tapCell(main, 1)), R.string.message_favourite_success, R.drawable.ic_favorite_32dp, 2);
        TestSupport.await("the second favourite's cell", () -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        Intent second = shadowOf(favourites).getNextStartedActivity();
        PictureActivity secondPicture = picture(second);
        ViewPager pager = secondPicture.findViewById(R.id.view_pager);
        // The pager's current page must be the tapped favourite, matched by its URL ending in "/"
        // plus the ID extra.
        Preview shown = (Preview) ((DetailPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(shown.getUrl().endsWith("/" + second.getStringExtra(PictureActivity.ID)));
        heart(secondPicture, R.string.message_favourite_removal, R.drawable.ic_favorite_border_32dp, 1);
        TestSupport.await("the first favourite alone", () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(favourites).getNextStartedActivity();
        // Tapping the remaining cell must open the first favourite, the one that came from cell 0.
        assertEquals(intent.getStringExtra(PictureActivity.ID), opened.getStringExtra(PictureActivity.ID));
        final boolean[] told = {false};
        // Removing the last favourite must reach the adapter as a whole-data change, seen through
        // onChanged, before the list empties.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        heart(picture(opened), R.string.message_favourite_removal, R.drawable.ic_favorite_border_32dp, 0);
        assertTrue(told[0]);
        TestSupport.await("the empty list", () -> list.getChildCount() == 0);
    }

    @Test
    public void bannerOnlyForNonPremium() throws Exception {
        Intent intent = tapFirstCell();
        assertEquals(View.VISIBLE, picture(intent).findViewById(R.id.adView).getVisibility());
        // A new picture screen is built after remove_ads is marked owned, and the banner must be
        // gone from it.
        IabHelper.markOwnedForTest("remove_ads");
        assertEquals(View.GONE, picture(intent).findViewById(R.id.adView).getVisibility());
    }
}
