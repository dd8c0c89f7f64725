/*
 * Drives MainActivity through Robolectric against the local WallpaperServer and checks what the
 * main screen shows and asks for: the category drawer, the paged preview grid, error and retry
 * handling, refresh, the rate prompt, back handling and recreation, plus CategoriesAdapter and
 * HomeGridAdapter on their own. Each test starts the server, then builds the activity through
 * start, which sets controller and activity. It then waits on the grid and drawer adapters with
 * the await helpers. Requests are read back from the previews URLs MainActivity logs, and
 * assertRequest checks the newest one. The xhdpi 360x640 dp qualifier fixes the screen for every
 * test here.
 */
package com.rensalia.superheroes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.gson.Gson;
import com.rensalia.superheroes.activities.MainActivity;
import com.rensalia.superheroes.adapter.CategoriesAdapter;
import com.rensalia.superheroes.adapter.HomeGridAdapter;
import com.rensalia.superheroes.model.entities.Category;
import com.rensalia.superheroes.model.entities.Preview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wallpaperserver.WallpaperServer;

/** MainActivity against the stand-in server: the jobs of the main screen and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {
    /**
     * Set by start and replaced on recreation; tests pause, resume and recreate through it, so
     * activity must be read from it again after any recreation.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The instance every helper looks views up in; it goes stale when the controller recreates,
     * which is why the retry test and recreate reassign it.
     */
    private MainActivity activity;

    /**
     * Runs before each test so that every start finds the server answering; tests that need
     * failures stop it afterwards.
     */
    @Before
    public void startServer() {
        WallpaperServer.startDefault();
    }

    @Test
    public void browseListsCategoriesAndFirstPageOfRecent() throws Exception {
        // A null intent carries no category extras, so the activity opens on its default category,
        // which the title check shows is Recent.
        start(null);
        awaitLoaded(24);
        ExpandableListAdapter drawer = list().getExpandableListAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < drawer.getGroupCount(); i++) {
            names.add(drawer.getGroup(i));
        }
        // The seven groups in drawer order; the flat positions used by click count from 1 for
        // Recent because position 0 is the header, so Heroes & Villains is 5 and Cities is 6.
        assertEquals(Arrays.asList("Recent", "Most popular", "Our choice", "Random",
                "Heroes & Villains", "Cities", "Space"), names);
        assertEquals("Recent", title());
        assertEquals(View.VISIBLE, grid().getVisibility());
        // The first request is page 1 of category 10, the category titled Recent.
        assertRequest(1, 10);
    }

    @Test
    public void failedRequestShowsErrorLayoutAndRetryRecreatesWhenNetworkIsUp() throws Exception {
        // Starting the default server and stopping it at once makes the first previews request
        // fail.
        WallpaperServer.startDefault().stop();
        start(null);
        final View error = activity.findViewById(R.id.layout_error_connection);
        TestSupport.await("the error layout", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.swipe_refresh_layout).getVisibility());
        String badConnection = activity.getString(R.string.bad_connection);
        assertEquals(badConnection, ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the retry click must not recreate; it only adds one toast,
        // checked by comparing the toast count before and after.
        shadowOf(cm).setActiveNetworkInfo(null);
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.error_button_retry).performClick();
        TestSupport.frame();
        assertSame(activity, controller.get());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // Restoring the saved NetworkInfo and restarting the server let the next retry go ahead.
        shadowOf(cm).setActiveNetworkInfo(network);
        WallpaperServer.startDefault();
        MainActivity failed = activity;
        // The old instance is kept in failed because this retry recreates the activity; the new
        // one must be read from the controller, must differ, and must load the grid again.
        failed.findViewById(R.id.error_button_retry).performClick();
        TestSupport.frame();
        activity = controller.get();
        assertNotSame(failed, activity);
        awaitLoaded(24);
    }

    @Test
    public void pickingCategoryAndSubcategoryReloadsGridWithTitle() throws Exception {
        start(null);
        awaitLoaded(24);
        // Flat position 6 is Cities; its request names category 22, and it has 10 previews.
        click(6);
        awaitCells(10);
        assertEquals("Cities", title());
        assertRequest(1, 22);
        // Position 5 is Heroes & Villains; its click also opens its subcategories at positions 6
        // and 7, so position 7 is Villains, asked as category 32.
        click(5);
        awaitCells(15);
        assertEquals("Heroes & Villains", title());
        click(7);
        awaitCells(5);
        assertEquals("Villains", title());
        assertRequest(1, 32);
    }

    @Test
    public void scrollingToTheEndAppendsNextPageWhileServerHasMore() throws Exception {
        start(null);
        awaitLoaded(24);
        // Records positionStart and itemCount of the last insertion, to show that the next page is
        // appended rather than the list being reset.
        final int[] inserted = new int[2];
        grid().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
                inserted[1] = itemCount;
            }
        });
        // Recent has 30 previews: page 1 gives 24 and page 2 the other 6, so the insertion comes
        // as start 24, count 6.
        scrollToEnd();
        awaitCells(30);
        assertRequest(2, 10);
        assertArrayEquals(new int[]{24, 6}, inserted);
        // With 30 of 30 loaded, scrolling to the end again must send no request and keep 30 cells.
        int requests = requests().size();
        scrollToEnd();
        assertEquals(requests, requests().size());
        assertEquals(30, grid().getAdapter().getItemCount());
    }

    @Test
    public void leavingWhileFirstPageLoadsAsksForItAgainOnReturn() throws Exception {
        // The pause happens inside the serve(null) block, so it falls while page 1 is still
        // loading; after the block closes, resume must ask page 1 of category 10 again and fill 24
        // cells.
        try (Closeable silent = TestSupport.serve(null)) {
            start(null);
            controller.pause();
        }
        controller.resume();
        awaitCells(24);
        assertRequest(1, 10);
    }

    @Test
    public void nextPageCutByPauseIsAskedAgainInIntentCategoryAndAnEmptyAnswerIsBorne() throws Exception {
        // Category 12 and its name come as extras, so that category loads instead of Recent.
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("categoryid", 12).putExtra("categoryname", "Most popular"));
        awaitCells(24);
        // The pause cuts the page-2 request; resume must ask page 2 again, still for category 12
        // from the intent, and add the remaining 6.
        pauseWhileNextPageLoads();
        controller.resume();
        awaitCells(30);
        assertRequest(2, 12);

        // Refreshing drops back to page 1, so the grid returns to 24 cells before the next cut.
        activity.onRefresh();
        awaitCells(24);
        pauseWhileNextPageLoads();
        // An empty 200 answer to the repeated page-2 request must only hide the loader and leave
        // the 24 cells in place.
        try (Closeable empty = TestSupport.serve("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n")) {
            controller.resume();
            final View loader = activity.findViewById(R.id.loader_container);
            TestSupport.await("the empty answer", () -> loader.getVisibility() == View.GONE);
        }
        assertEquals(24, grid().getAdapter().getItemCount());
    }

    /**
     * Scrolls to the end inside a serve(null) block and pauses there, so the pause falls while the
     * page-2 request is out.
     */
    private void pauseWhileNextPageLoads() throws Exception {
        try (Closeable silent = TestSupport.serve(null)) {
            scrollToEnd();
            controller.pause();
        }
    }

    @Test
    public void pullToRefreshLoadsPageOneAgain() throws Exception {
        start(null);
        awaitLoaded(24);
        // Reaching page 2 first shows that refresh starts over from page 1 rather than keeping 30
        // cells.
        scrollToEnd();
        awaitCells(30);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // Set by hand because onRefresh is called directly, as a swipe would; the grid must empty
        // at once, refill to 24, and clear the refreshing state.
        swipe.setRefreshing(true);
        activity.onRefresh();
        assertEquals(0, grid().getAdapter().getItemCount());
        awaitCells(24);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void menuButtonOpensDrawerOverBlurredSnapshot() throws Exception {
        start(null);
        awaitLoaded(24);
        final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.menu_button).performClick();
        TestSupport.awaitDrawn(activity, "the drawer to open", () -> drawer.isDrawerOpen(Gravity.START));
        // The drawer layout's second child is the blur image: once open it must be visible with a
        // drawable, while the title and menu button are hidden.
        ImageView blur = (ImageView) drawer.getChildAt(1);
        assertEquals(View.VISIBLE, blur.getVisibility());
        assertNotNull(blur.getDrawable());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.category_text_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_button).getVisibility());
    }

    @Test
    public void ratePromptFromThirteenthCreationUntilAlreadyDid() throws Exception {
        // OPEN_APP holds the creation count the prompt depends on; at 11 this creation shows no
        // dialog, while the next creation, inside clickRateButton, does.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("OPEN_APP", 11).commit();
        start(null);
        assertNull(ShadowDialog.getLatestDialog());
        // Declining with the negative button resets the count to 0.
        clickRateButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, prefs.getInt("OPEN_APP", -1));

        // With the count at 12 the next creation shows the prompt; the neutral button stores NEVER
        // as true.
        prefs.edit().putInt("OPEN_APP", 12).commit();
        AlertDialog dialog = clickRateButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("NEVER", false));
        // After NEVER the latest dialog stays the old, dismissed one, so this creation built no
        // new prompt.
        start(null);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backClosesDrawerFirstThenNeedsTwoPresses() throws Exception {
        start(null);
        final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so that the first back press meets an open drawer at once.
        drawer.openDrawer(Gravity.START, false);
        // The first back only closes the drawer, with no toast and no finishing; the second shows
        // the exit toast, and only the third finishes.
        activity.onBackPressed();
        TestSupport.awaitDrawn(activity, "the drawer to close", () -> !drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        TestSupport.frame();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreateKeepsPageCategoriesAndSelection() throws Exception {
        start(null);
        awaitLoaded(24);
        // Reaching page 2 before recreating shows what is kept: the new instance holds page 2's 6
        // cells, not all 30.
        scrollToEnd();
        awaitCells(30);
        recreate();
        awaitCells(6);
        assertEquals("Recent", title());
        click(5);
        awaitCells(15);
        // Villains is chosen before the second recreation; the new instance must come back with
        // its 5 cells and the Villains title.
        click(7);
        awaitCells(5);
        recreate();
        awaitCells(5);
        assertEquals("Villains", title());
    }

    @Test
    public void selectingCategoryResetsSubcategoryAndSelectedIdFollowsChild() {
        // Gson reads the unquoted keys and names leniently; category 1 holds two subcategories,
        // and the adapter built with 1, 1 reports Villains, id 32, as selected.
        Category[] categories = new Gson().fromJson("[{id:10,name:Recent},{id:21,name:Both,"
                + "subcategories:[{id:31,name:Heroes},{id:32,name:Villains}]}]", Category[].class);
        CategoriesAdapter adapter = new CategoriesAdapter(RuntimeEnvironment.getApplication(), categories, 1, 1);
        ExpandableListView parent = new ExpandableListView(RuntimeEnvironment.getApplication());
        // Child 1 of group 1 is the selected row and comes back bold; handing that same row in as
        // convertView for child 0 must turn it back to normal.
        TextView row = (TextView) adapter.getChildView(1, 1, false, null, parent);
        assertEquals(Typeface.BOLD, row.getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, ((TextView) adapter.getChildView(1, 0, false, row, parent)).getTypeface().getStyle());
        assertEquals(32, adapter.getSelectedId());
        assertEquals("Villains", adapter.getSelectedName());
        // Choosing a category clears the subcategory, so the selection falls back to the category
        // itself, id 21.
        adapter.setSelectedCategoryPosition(1);
        assertEquals(CategoriesAdapter.POSITION_NONE, adapter.getSelectedSubCategoryPosition());
        assertEquals(21, adapter.getSelectedId());
        assertEquals("Both", adapter.getSelectedName());
        // Even with a subcategory chosen, switching category drops it, leaving id 10, Recent.
        adapter.setSelectedSubCategoryPosition(0);
        adapter.setSelectedCategoryPosition(0);
        assertEquals(10, adapter.getSelectedId());
        assertEquals("Recent", adapter.getSelectedName());
    }

    @Test
    public void nativeAdsGoAfterEachFullPageOfPreviews() {
        HomeGridAdapter adapter = new HomeGridAdapter(Robolectric.buildActivity(Activity.class).get(), 90, 160);
        // Three ads are queued before any preview is added.
        for (int i = 0; i < 3; i++) {
            adapter.addNativeContentAd(new NativeContentAd() {
                public CharSequence getAdvertiser() { return null; }
                public NativeAd.Image getLogo() { return null; }
                public CharSequence getHeadline() { return null; }
                public CharSequence getBody() { return null; }
                public CharSequence getCallToAction() { return null; }
                public List<NativeAd.Image> getImages() { return null; }
                public void destroy() { }
            });
        }
        // 73 previews and 3 ads make 76 items; an ad follows each full run of 24 previews, at 24,
        // 49 and 74, and the 73rd preview sits after the last ad at 75.
        Preview[] previews = new Preview[73];
        Arrays.fill(previews, new Preview(1, "u", "t", 90, 160));
        adapter.addItems(previews);
        assertEquals(76, adapter.getItemCount());
        for (int position : new int[]{24, 49, 74}) {
            assertEquals(HomeGridAdapter.TYPE_NATIVE_CONTENT_AD, adapter.getItemViewType(position));
        }
    }

    @Test
    public void categoryExtraLoadsThatCategoryAndAsksNoPageBeyondServerCount() throws Exception {
        // Cities holds 10 previews, fewer than the limit of 24, so page 1 is the last page and
        // scrolling must ask no page 2.
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("categoryid", 22).putExtra("categoryname", "Cities"));
        awaitLoaded(10);
        assertEquals("Cities", title());
        assertRequest(1, 22);
        int requests = requests().size();
        scrollToEnd();
        assertEquals(requests, requests().size());
        assertEquals(10, grid().getAdapter().getItemCount());
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private void recreate() {
        // The controller hands back a new instance, so activity is read again; the drawer must
        // list all 7 groups at once, without waiting.
        controller.recreate();
        activity = controller.get();
        assertEquals(7, list().getExpandableListAdapter().getGroupCount());
    }

    /**
     * Starts a fresh activity and expects the rate prompt showing as the latest dialog; the frame
     * after the click lets its work land before preferences are read.
     */
    private AlertDialog clickRateButton(int which) throws Exception {
        start(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        TestSupport.frame();
        return dialog;
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.recycler_grid);
    }

    private ExpandableListView list() {
        return activity.findViewById(R.id.expandable_list_view);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.category_text_view)).getText().toString();
    }

    /** Clicks the drawer row at this flat position (0 is the header). */
    private void click(int position) {
        ExpandableListView list = list();
        // performItemClick needs the row's view, and child indexes count only rows on screen, so
        // the flat position is shifted by the first visible one.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    private void scrollToEnd() {
        // 100000 px is far past the grid's height, so it lands at its end; the frame lets the
        // activity react to the scroll.
        grid().scrollBy(0, 100000);
        TestSupport.frame();
    }

    private void awaitCells(final int count) throws Exception {
        // Waits for an exact count, so awaiting 24 after 30 waits for the grid to drop back.
        TestSupport.await(count + " cells", () -> grid().getAdapter().getItemCount() == count);
    }

    private void awaitLoaded(final int count) throws Exception {
        awaitCells(count);
        // The drawer fills apart from the grid, so both are awaited before a test clicks drawer
        // rows.
        TestSupport.await("the categories", () -> list().getExpandableListAdapter().getGroupCount() == 7);
    }

    /** The previews requests MainActivity logged, oldest first. */
    private List<Uri> requests() {
        List<Uri> urls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            // "loadPreviews: " is 14 characters, so substring(14) leaves just the URL.
            if (item.msg.startsWith("loadPreviews: ")) {
                urls.add(Uri.parse(item.msg.substring(14)));
            }
        }
        return urls;
    }

    private void assertRequest(int page, int category) {
        List<Uri> requests = requests();
        // Only the newest request is checked, so this must run right after the load it describes.
        Uri url = requests.get(requests.size() - 1);
        // Action, type and limit are the same on every previews request; only page and category
        // change.
        assertEquals("previews", url.getQueryParameter("action"));
        assertEquals(String.valueOf(page), url.getQueryParameter("page"));
        assertEquals("ico_v", url.getQueryParameter("type"));
        assertEquals("24", url.getQueryParameter("limit"));
        assertEquals(String.valueOf(category), url.getQueryParameter("category"));
    }
}
