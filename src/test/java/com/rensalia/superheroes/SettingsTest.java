/*
 * Drives SettingActivity under Robolectric and checks what each settings row does when clicked:
 * what it saves, what toast it shows and what intent it starts. open builds the activity from an
 * intent and finds its preference fragment by the "settings" tag, so it must run before row or
 * click, which read the fragment field. Every click goes through the preference's own click path
 * and then one looper frame, so work the row posts has run before the test checks it. tearDown
 * clears the items marked owned for billing, so the premium test cannot change later tests.
 */
package com.rensalia.superheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.android.vending.billing.IabHelper;
import com.rensalia.superheroes.activities.MainActivity;
import com.rensalia.superheroes.activities.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import wallpaperserver.WallpaperServer;

/** Job 14: the settings screen and its rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Both fields are replaced by every call to open; a test that reopens the screen works on the
     * new activity and fragment from then on.
     */
    private SettingActivity activity;
    private PreferenceFragment fragment;

    @After
    public void tearDown() {
        IabHelper.resetForTest();
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Runs one 16 ms frame of the main looper, so that work posted during creation is done
        // before findFragmentByTag looks up the fragment.
        TestSupport.frame();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settings");
    }

    private void open() {
        open(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
    }

    private Preference row(String key) {
        // Rows are found by key with a fixed prefix: row("Cache") looks up "Pref.Key.Cache". It
        // returns null when the row is absent, as the premium test relies on.
        return fragment.findPreference("Pref.Key." + key);
    }

    /** Clicks a row as the list does and returns the activity it started, if any. */
    private Intent click(String key) {
        row(key).performClick(fragment.getPreferenceScreen());
        TestSupport.frame();
        // getNextStartedActivity removes the intent it returns, so each click sees only what it
        // started itself, or null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertToast(int text) {
        // Compares the resolved string with the text of the latest toast, so an older toast would
        // fail the check.
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensSettingsAndTheSwitchIsSaved() {
        // MainActivity loads its data from the local wallpaper server, so that server is started
        // before the activity is built.
        WallpaperServer.startDefault();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        open(started);
        SwitchPreference notification = (SwitchPreference) row("Notification");
        // The switch starts on, and each click flips it; the new state must reach both the switch
        // and the saved preference.
        assertTrue(notification.isChecked());
        click("Notification");
        assertFalse(notification.isChecked());
        assertFalse(AppController.getPrefHelper(activity).isNotificationOn());
        assertToast(R.string.message_notification_off);
        click("Notification");
        assertTrue(AppController.getPrefHelper(activity).isNotificationOn());
        assertToast(R.string.message_notification_on);
    }

    @Test
    public void feedbackRecommendAndRateOpenTheirIntents() {
        open();
        Intent feedback = click("Feedback");
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        // Feedback and Recommend come wrapped in a chooser, so the real mail or share intent is
        // read from the chooser's EXTRA_INTENT.
        Intent mail = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        Intent recommend = click("Recommend");
        assertEquals(Intent.ACTION_CHOOSER, recommend.getAction());
        assertEquals(Intent.ACTION_SEND, recommend.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        Intent rate = click("Rate");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens the store page built from the app's package id.
        assertEquals(Uri.parse("market://details?id=com.rensalia.superheroes"), rate.getData());
    }

    @Test
    public void storageCacheAndVersionRows() throws Exception {
        open();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "HDWallpapers").getAbsolutePath(),
                row("Storage").getSummary());
        // Nothing on the device handles the folder intent yet, so the first click starts no
        // activity.
        assertNull(click("Storage"));
        // The registered intent must match what the row builds: ACTION_VIEW, the summary path as
        // data and the "resource/folder" type. After that the second click resolves to this
        // handler.
        Intent folder = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse(row("Storage").getSummary().toString()), "resource/folder");
        ResolveInfo files = new ResolveInfo();
        files.activityInfo = new ActivityInfo();
        files.activityInfo.packageName = "files";
        files.activityInfo.name = "Files";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(folder, files);
        assertEquals(folder.getData(), click("Storage").getData());
        assertEquals("1.1.2", row("Version").getSummary());
        // A file is put in the cache so that the first Cache click has something to delete.
        assertTrue(new File(activity.getCacheDir(), "image.png").createNewFile());
        click("Cache");
        assertEquals(0, activity.getCacheDir().list().length);
        // Emptying a cache that had files shows no toast; the second click finds it empty and
        // shows the not-available message.
        assertNull(ShadowToast.getTextOfLatestToast());
        click("Cache");
        assertToast(R.string.message_cache_not_available);
    }

    @Test
    public void removeAdsRowFollowsPremium() {
        open();
        click("Remove_Ads");
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        // The row starts the purchase with request code 10001. The cancelled result goes back
        // through the activity, where the billing helper consumes it without marking anything
        // owned, so no dialog appears and the row stays.
        assertEquals(10001, purchase.requestCode);
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_CANCELED, null);
        TestSupport.frame();
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(row("Remove_Ads"));
        // Once the item is marked owned, a freshly opened screen leaves out the Remove_Ads row;
        // tearDown clears the mark again.
        IabHelper.markOwnedForTest("remove_ads");
        open();
        assertNull(row("Remove_Ads"));
    }
}
