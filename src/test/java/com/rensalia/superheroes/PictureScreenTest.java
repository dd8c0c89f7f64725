/*
 * Drives PictureActivity through Robolectric the way the app reaches it, by tapping a cell of a
 * MainActivity grid fed by the local WallpaperServer. It then checks paging, the control overlay,
 * download, set-as, share, the info dialog, leaving the screen, and storage, permission and server
 * failures. open starts the server and keeps the tap's intent in started, so picture can build a
 * second PictureActivity from the same intent; pager and controller follow the latest build. Saved
 * files are read from the HDWallpapers album on external storage and compared byte for byte with
 * what the server serves.
 */
package com.rensalia.superheroes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.rensalia.superheroes.activities.MainActivity;
import com.rensalia.superheroes.activities.PictureActivity;
import com.rensalia.superheroes.adapter.DetailPagerAdapter;
import com.rensalia.superheroes.model.entities.Preview;
import com.rensalia.superheroes.util.StorageHelper;
import com.rensalia.superheroes.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import wallpaperserver.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
public class PictureScreenTest {
    /**
     * The permission both download and set-as ask for.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Base URL of the server's image folders; a size folder and file name follow, such as
     * orsrc/city-21.png.
     */
    private static final String PAGES = "http://localhost:8765/pages/";
    /**
     * Content URI prefix of album files as the FileProvider hands them out; the album file name
     * follows.
     */
    private static final String ALBUM = "content://com.rensalia.superheroes.fileprovider/album/";
    /**
     * Every control that a long press hides and a tap shows again.
     */
    private static final int[] CONTROLS = {R.id.download_button, R.id.set_button, R.id.favourite_button,
            R.id.share_button, R.id.info_button, R.id.close_button, R.id.relTop, R.id.adView};
    /**
     * The tap's intent, kept so that picture can open the same page again.
     */
    private Intent started;
    /**
     * Reassigned by picture, so it belongs to the latest PictureActivity.
     */
    private ViewPager pager;
    private ActivityController<PictureActivity> controller;

    /** FileProvider keeps its roots in a static cache; each test has new folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Read by reflection because the field is private; clearing the map drops roots built for
        // an earlier test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Opens PictureActivity as the app does: a tap on the grid cell at position. */
    private PictureActivity open(int position) throws Exception {
        WallpaperServer.startDefault();
        // tapCell hands back the intent of the tap, and picture builds the new activity from it.
        started = TestSupport.tapCell(Robolectric.buildActivity(MainActivity.class).setup().get(), position);
        return picture();
    }

    private PictureActivity picture() {
        controller = Robolectric.buildActivity(PictureActivity.class, started).setup();
        PictureActivity a = controller.get();
        pager = a.findViewById(R.id.view_pager);
        return a;
    }

    private PictureActivity openWithStorage(int position, boolean granted) throws Exception {
        // Mounted storage lets the storage actions go ahead; without granted, the write permission
        // is missing, so the activity must ask for it first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PictureActivity a = open(position);
        if (granted) {
            shadowOf(a.getApplication()).grantPermissions(WRITE);
        }
        return a;
    }

    private String currentFile() {
        // The name after the last slash of the current page's preview URL, such as space-30.jpg.
        String url = ((Preview) ((DetailPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())).getUrl();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private View currentImage() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset;
            // until a swipe settles no child matches and the method returns null.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i).findViewById(R.id.image_view);
            }
        }
        return null;
    }

    private static void click(PictureActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static File album(String name) {
        // Album names join the size folder and the file name with no separator, so orsrc and
        // city-21.png make orsrccity-21.png.
        return new File(Environment.getExternalStorageDirectory(), "HDWallpapers/" + name);
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The server's download count of wallpaper id; asking counts one more download. */
    private static int downloads(int id) throws Exception {
        String answer = new String(get("http://localhost:8765/api.php?action=download&id=" + id));
        // Dropping every non-digit leaves the count, whatever text surrounds it.
        return Integer.parseInt(answer.replaceAll("\\D", ""));
    }

    private Intent awaitStarted(final PictureActivity a) throws Exception {
        // peekNextStartedActivity leaves the intent in place while polling; getNextStartedActivity
        // then takes it.
        TestSupport.await("a started activity", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Set-as must start a chooser wrapping ATTACH_DATA for any image type, with the same type
     * repeated in the mimeType extra.
     */
    private static Intent chooserTarget(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, target.getAction());
        assertEquals("image/*", target.getType());
        assertEquals("image/*", target.getStringExtra("mimeType"));
        return target;
    }

    @Test
    public void opensTappedWallpaperSwipesAndLongPressHidesControls() throws Exception {
        // Position 4 must reach the pager both as the CURRENT_POSITION extra and as its current
        // page.
        PictureActivity a = open(4);
        assertEquals(4, started.getIntExtra(PictureActivity.CURRENT_POSITION, -1));
        assertEquals(4, pager.getCurrentItem());
        assertEquals("space-30.jpg", currentFile());
        pager.setCurrentItem(5);
        // Waits until the new page's image sits at the scroll offset.
        TestSupport.await("the swipe", () -> currentImage() != null);
        assertEquals("city-19.png", currentFile());
        assertTrue(currentImage().performLongClick());
        for (int id : CONTROLS) {
            assertEquals(View.INVISIBLE, a.findViewById(id).getVisibility());
        }
        currentImage().performClick();
        for (int id : CONTROLS) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        // Hidden again, then a swipe to page 6 must bring the controls back.
        currentImage().performLongClick();
        pager.setCurrentItem(6);
        final View close = a.findViewById(R.id.close_button);
        TestSupport.awaitDrawn(a, "the controls after the swipe", () -> close.getVisibility() == View.VISIBLE);
    }

    @Test
    public void downloadAsksPermissionSavesOrsrcIntoAlbumAndIsCounted() throws Exception {
        // Storage is mounted but the permission is not granted, so the first click only asks, with
        // code 1001 for WRITE.
        PictureActivity a = openWithStorage(0, false);
        // Taken before the click; the polls below discount their own counts.
        int before = downloads(21);
        click(a, R.id.download_button);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);

        shadowOf(a.getApplication()).grantPermissions(WRITE);
        // The grant is fed back by hand; the progress dialog shows until the file is saved.
        a.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        TestSupport.await("the download", () -> !progress.isShowing());
        // The orsrc copy is saved into the album, equal byte for byte to the server's file.
        File file = album("orsrccity-21.png");
        assertArrayEquals(get(PAGES + "orsrc/city-21.png"), Files.readAllBytes(file.toPath()));
        // The snackbar confirms the save, and its OPEN action views the album file through its
        // FileProvider URI as image/png.
        assertEquals(a.getString(R.string.downloaded), ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString());
        TextView open = a.findViewById(R.id.snackbar_action);
        assertEquals("OPEN", open.getText().toString());
        open.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(ALBUM + "orsrccity-21.png"), view.getData());
        assertEquals("image/png", view.getType());

        // The file is already in the album, so the earlier progress dialog stays hidden, yet the
        // server still counts this second download.
        click(a, R.id.download_button);
        assertFalse(progress.isShowing());
        final int[] asked = {0};
        // Each poll adds one count of its own, so asked is subtracted; the wait ends once the two
        // app downloads show as before plus 2.
        TestSupport.await("the counts", () -> downloads(21) - ++asked[0] == before + 2);

        // Scan paths are counted before a download whose activity is destroyed midway, to show
        // that it scans nothing.
        int scanned = ShadowMediaScannerConnection.getSavedPaths().size();
        pager.setCurrentItem(1, false);
        click(a, R.id.download_button);
        controller.pause().stop().destroy();
        // A one-second wait gives a late download time to finish; the scan list must not grow.
        final long until = System.currentTimeMillis() + 1000;
        TestSupport.await("the download's end", () -> System.currentTimeMillis() > until);
        assertEquals(scanned, ShadowMediaScannerConnection.getSavedPaths().size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void setAsOpensChooserOnPicVImageOf720x1280Screen() throws Exception {
        PictureActivity a = openWithStorage(2, true);
        click(a, R.id.set_button);
        Intent target = chooserTarget(awaitStarted(a));
        assertEquals(Uri.parse(ALBUM + "pic_vspace-28.jpg"), target.getData());
        assertArrayEquals(get(PAGES + "pic_v/space-28.jpg"), Files.readAllBytes(album("pic_vspace-28.jpg").toPath()));
    }

    @Test
    @Config(qualifiers = "w480dp-h854dp-xhdpi")
    public void largerScreenSetsOrsrcSharedWithDownloadAndMimeRules() throws Exception {
        PictureActivity a = openWithStorage(1, true);
        click(a, R.id.set_button);
        assertEquals(Uri.parse(ALBUM + "orsrcvillain-10.jpg"), chooserTarget(awaitStarted(a)).getData());
        assertArrayEquals(get(PAGES + "orsrc/villain-10.jpg"), Files.readAllBytes(album("orsrcvillain-10.jpg").toPath()));

        // With the file in the album, the second set-as starts the chooser at once, without
        // polling, and download shows no progress dialog.
        click(a, R.id.set_button);
        assertEquals(Uri.parse(ALBUM + "orsrcvillain-10.jpg"), chooserTarget(shadowOf(a).getNextStartedActivity()).getData());
        click(a, R.id.download_button);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.frame();
        a.findViewById(R.id.snackbar_action).performClick();
        // The jpg file opens as image/jpeg, while the png in the download test opens as image/png.
        assertEquals("image/jpeg", shadowOf(a).getNextStartedActivity().getType());

        // Page 0 brings the png city file under the same orsrc rule.
        pager.setCurrentItem(0, false);
        click(a, R.id.set_button);
        assertEquals(Uri.parse(ALBUM + "orsrccity-21.png"), chooserTarget(awaitStarted(a)).getData());
    }

    @Test
    public void shareSendsCachedImageOfCurrentPage() throws Exception {
        final PictureActivity a = open(3);
        // Share needs the page's image in the cache, so the test waits until that file has bytes.
        final File cached = StorageHelper.getCacheImage(a, "city-16.jpg");
        TestSupport.await("the page's image", () -> cached.length() > 0);
        click(a, R.id.share_button);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The cached file goes out as a content URI under the images path, not the album.
        assertEquals(Uri.parse("content://com.rensalia.superheroes.fileprovider/images/city-16.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void infoShowsSizeCategoriesAndResolutionAndOpensCategory() throws Exception {
        PictureActivity a = open(13);
        click(a, R.id.info_button);
        TestSupport.await("the info dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog info = ShadowDialog.getLatestDialog();
        // 427 is below 1000, so the label stays in bytes, as sizeLabel shows for 999.
        assertEquals("427 B", ((TextView) info.findViewById(R.id.tvSize)).getText().toString());
        assertEquals("160 x 90", ((TextView) info.findViewById(R.id.tvRatio)).getText().toString());
        assertEquals("Cities", ((TextView) info.findViewById(R.id.tvCategory2)).getText().toString());
        TextView category = info.findViewById(R.id.tvCategory1);
        assertEquals("Space", category.getText().toString());
        // Tapping a category opens MainActivity with that category's id and name as extras and
        // finishes this screen.
        category.performClick();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(23, main.getIntExtra("categoryid", 0));
        assertEquals("Space", main.getStringExtra("categoryname"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void closeAndBackReturnToGridAtCurrentPage() throws Exception {
        PictureActivity a = open(5);
        pager.setCurrentItem(6, false);
        click(a, R.id.close_button);
        // Close and back both store the current page in MainActivity.gotoPosition, so the grid
        // returns to that page.
        assertEquals(6, MainActivity.gotoPosition);
        assertTrue(a.isFinishing());
        // A second PictureActivity from the same intent checks the back path on its own.
        a = picture();
        pager.setCurrentItem(7, false);
        a.onBackPressed();
        assertEquals(7, MainActivity.gotoPosition);
        assertTrue(a.isFinishing());
    }

    @Test
    public void storagePermissionAndServerFailures() throws Exception {
        // Without mounted storage set, download asks no permission at all.
        PictureActivity a = open(0);
        click(a, R.id.download_button);
        assertNull(shadowOf(a).getLastRequestedPermission());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With a rationale due, set-as first shows an explanation dialog; the request, code 1000,
        // goes out only after its positive button.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        click(a, R.id.set_button);
        assertNull(shadowOf(a).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.frame();
        assertEquals(1000, shadowOf(a).getLastRequestedPermission().requestCode);

        shadowOf(a.getApplication()).grantPermissions(WRITE);
        // With the server stopped, download ends with the canceled toast and no album file, and
        // info ends with the bad-connection toast.
        WallpaperServer.startDefault().stop();
        try {
            click(a, R.id.download_button);
            final Dialog progress = ShadowDialog.getLatestDialog();
            TestSupport.await("the failed download", () -> !progress.isShowing());
            assertEquals(a.getString(R.string.download_canceled), ShadowToast.getTextOfLatestToast());
            assertFalse(album("orsrccity-21.png").exists());
            click(a, R.id.info_button);
            // Waits for the toast to change, since the canceled toast from the download is still
            // the latest.
            TestSupport.await("the failed info", () -> !ShadowToast.getTextOfLatestToast().equals(a.getString(R.string.download_canceled)));
            assertEquals(a.getString(R.string.bad_connection), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarted in finally so the later steps have a server even if an assertion fails.
            WallpaperServer.startDefault();
        }

        // The header promises 100000 bytes but only seven follow, so the cut download must cancel
        // and keep nothing in the album.
        try (Closeable cut = TestSupport.serve("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\npartial")) {
            click(a, R.id.download_button);
            final Dialog progress = ShadowDialog.getLatestDialog();
            TestSupport.await("the cut download", () -> !progress.isShowing());
            assertEquals(a.getString(R.string.download_canceled), ShadowToast.getTextOfLatestToast());
            assertFalse(album("orsrccity-21.png").exists());
        }
        try (Closeable silent = TestSupport.serve(null)) {
            // The info click must return within 2 seconds inside the serve(null) block, so the
            // request does not hold up the click.
            long clicked = System.currentTimeMillis();
            click(a, R.id.info_button);
            assertTrue(System.currentTimeMillis() - clicked < 2000);
        }
        final View progress = a.findViewById(R.id.llProgressBar);
        // After the block closes, the info loading bar must still go away.
        TestSupport.await("the info", () -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void sizeLabel() {
        // SI units step by 1000: 999 stays in bytes, 1000 is 1.0 kB, 1536 shows with one decimal
        // as 1.5 kB, 2500000 is 2.5 MB, and a negative size stays in bytes.
        assertEquals("999 B", Utils.humanReadableByteCount(999, true));
        assertEquals("1.0 kB", Utils.humanReadableByteCount(1000, true));
        assertEquals("1.5 kB", Utils.humanReadableByteCount(1536, true));
        assertEquals("2.5 MB", Utils.humanReadableByteCount(2500000, true));
        assertEquals("-1 B", Utils.humanReadableByteCount(-1, true));
    }
}
