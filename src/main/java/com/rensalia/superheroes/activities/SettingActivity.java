/*
 * Hosts the app's settings screen: an activity that shows one preference fragment and reacts to
 * the in-app purchase flow inherited from BillingActivity. The activity commits the fragment once
 * under a fixed tag, so reloadFragment can find it again and detach and re-attach it whenever the
 * premium query finishes. Re-attaching runs onCreateView again, which re-reads the host's
 * mIsPremium to decide whether the remove-ads row stays. A successful purchase result opens a
 * dialog whose button relaunches MainActivity as a fresh task. The fragment sends every row click
 * through one switch keyed by preference key, and notification toggles through the change
 * listener.
 */
package com.rensalia.superheroes.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.rensalia.superheroes.AppController;
import com.rensalia.superheroes.R;
import com.rensalia.superheroes.util.PrefHelper;
import com.rensalia.superheroes.util.StorageHelper;
import com.rensalia.superheroes.util.Utils;

public class SettingActivity extends BillingActivity {
    public static final String TAG = "SettingActivity";

    public static final String FRAGMENT_TAG_SETTING = "settings";
    private Toolbar toolbar;
    private AlertDialog alertDialog;

    /**
     * Convenience launcher, so callers need not build the explicit Intent themselves.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, SettingActivity.class);
        context.startActivity(starter);
    }

    /**
     * Reloads whether or not the query succeeded, so the fragment rebuilds its rows from whatever
     * mIsPremium now holds.
     */
    @Override
    void onQueryPremiumFinished(boolean success) {
        reloadFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ");
        setContentView(R.layout.activity_setting);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
        // The fragment is added to the back stack, so right after creation the count is 1;
        // onBackPressed depends on that count.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new SettingFragment(), FRAGMENT_TAG_SETTING)
                .addToBackStack("Settings")
                .commit();
        // Built once here and only shown from onActivityResult; its button calls restart, because
        // the purchase message says a restart is needed.
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.message_purchase_success_title)
                .setMessage(R.string.message_purchase_restart_required)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        restart();
                    }
                }).create();
        // These flags let the window draw under translucent status and navigation bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void onBackPressed() {
        // When only the settings entry is left, popping it would leave an empty container, so the
        // activity finishes instead.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: " + requestCode);
        Log.i(TAG, "onActivityResult: " + resultCode);
        // The inherited mHelper gets the first look at each result; when it reports it handled
        // one, only an OK result for request code 10001 shows the restart dialog.
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
                alertDialog.show();
            }
        } else {
            switch (requestCode) {
                case 7:
                    if (resultCode == Activity.RESULT_OK) {
                        data.getData().getPath();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow takes the same path as the back key, including the finish
            // check on the back stack.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.drawable.ic_settings_black_24dp);
        }
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Detach then attach in one transaction destroys and re-creates the fragment's view, so
     * onCreateView runs again without a new fragment instance.
     */
    private void reloadFragment() {
        try {
            Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_SETTING);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(fragment);
            ft.attach(fragment);
            ft.commit();
        } catch (IllegalStateException e) {
            Log.d(TAG, "onResponse: " + e.getMessage());
        }
    }

    /**
     * finishAffinity closes every activity of this task below and including this one, so the newly
     * started MainActivity is all that remains.
     */
    private void restart() {
        startActivity(new Intent(this, MainActivity.class));
        ActivityCompat.finishAffinity(this);
    }

    /**
     * One listener object for all rows: clicks are told apart by preference key, and the only
     * change listener is on the notification switch.
     */
    public static class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
        /**
         * These strings must match the keys in R.xml.preference_setting, or findPreference returns
         * null for that row.
         */
        private final String KEY_PARENT = "Pref.Key.Holder";
        private final String KEY_NOTIFICATION = "Pref.Key.Notification";
        private final String KEY_VERSION = "Pref.Key.Version";
        private final String KEY_REMOVE_ADS = "Pref.Key.Remove_Ads";
        private final String KEY_FEEDBACK = "Pref.Key.Feedback";
        private final String KEY_RECOMMEND = "Pref.Key.Recommend";
        private final String KEY_STORAGE = "Pref.Key.Storage";
        private final String KEY_CACHE = "Pref.Key.Cache";
        private final String KEY_RATE = "Pref.Key.Rate";
        private String albumPath;
        private boolean savedToSdCard;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_setting);
            // Reads the stored SD card flag once, when the fragment is created.
            savedToSdCard = PrefHelper.getInstance(getActivity()).savedOnSdCard();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Runs on first display and again on every reloadFragment, so each listener, summary
            // and switch state is set anew from stored values each time.
            View v = inflater.inflate(R.layout.preference_list_fragment, container, false);

            Boolean notif = AppController.getPrefHelper(getActivity()).isNotificationOn();
            // The album directory's absolute path is shown as the storage row's summary.
            albumPath = StorageHelper.getAlbum(getActivity(), getResources().getString(R.string.directory_name)).getAbsolutePath();

            //==Binding the custom preference summary
            PreferenceScreen root = (PreferenceScreen) findPreference(KEY_PARENT);

            Preference feedback = findPreference(KEY_FEEDBACK);
            Preference recommend = findPreference(KEY_RECOMMEND);
            Preference storage = findPreference(KEY_STORAGE);
            Preference cache = findPreference(KEY_CACHE);
            Preference removeAds = findPreference(KEY_REMOVE_ADS);
            SwitchPreference notification = (SwitchPreference) findPreference(KEY_NOTIFICATION);
            Preference rate = findPreference(KEY_RATE);

            notification.setOnPreferenceChangeListener(this);
            notification.setOnPreferenceClickListener(this);
            recommend.setOnPreferenceClickListener(this);
            feedback.setOnPreferenceClickListener(this);
            cache.setOnPreferenceClickListener(this);
            rate.setOnPreferenceClickListener(this);
            storage.setOnPreferenceClickListener(this);

            storage.setSummary(albumPath);
            feedback.setSummary(R.string.setting_summary_feedback);
            // The switch mirrors the stored notification state rather than relying on its own
            // persisted value.
            notification.setChecked(notif);
            recommend.setSummary(R.string.setting_summary_recommend);
            findPreference(KEY_VERSION).setSummary("1.1.2");

            rate.setSummary(R.string.setting_summary_rate);

            if (getActivity() instanceof SettingActivity) {
                SettingActivity activityHost = (SettingActivity) getActivity();
                // The null check covers a reload after the row was already removed: onCreate does
                // not run again on detach and attach, so the screen keeps the removal and
                // findPreference returns null.
                if (removeAds != null) {
                    if (activityHost.mIsPremium) {
                        root.removePreference(removeAds);
                    } else {
                        removeAds.setOnPreferenceClickListener(this);
                        removeAds.setSummary(R.string.setting_summary_remove_ads);
                    }
                }

            }

            return v;

        }

        /**
         * Returning false leaves the click unconsumed, so default handling still runs; the
         * notification switch has no case here and toggles normally, reaching onPreferenceChange.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch (preference.getKey()) {
                case KEY_FEEDBACK: {
                    Utils.launchEmailApp(getActivity(), "feedback@mail.example");
                    break;
                }
                case KEY_RECOMMEND: {
                    Utils.shareApp(getActivity(), getString(R.string.app_label));
                    break;
                }
                case KEY_RATE: {
                    Utils.launchMarket(getActivity());
                    break;
                }
                case KEY_STORAGE: {

                    // The storage row opens a folder under external storage with a generic view
                    // intent, and does so only if some installed activity resolves it; otherwise
                    // the click does nothing.
                    Uri fileUri = Uri.parse(Environment.getExternalStorageDirectory() + "/HDWallpapers");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, "resource/folder");
                    if (intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null) {
                        startActivity(intent);
                    }
                    break;
                }
                case KEY_REMOVE_ADS: {
                    if (getActivity() instanceof SettingActivity) {
                        SettingActivity activityHost = (SettingActivity) getActivity();
                        // The premium flag is checked again because the row can still be on screen
                        // before a reload removes it.
                        if (!activityHost.mIsPremium) {
                            activityHost.purchaseRemoveAds();
                        }
                    }

                    break;
                }
                case KEY_CACHE: {
                    // Clears the cache only when StorageHelper allows it; otherwise a short toast
                    // explains it is not available.
                    if (StorageHelper.canClearCache(getActivity())) {
                        StorageHelper.clearCache(getActivity());
                    } else {
                        Toast.makeText(getActivity(), R.string.message_cache_not_available, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
            return false;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The notification switch is the only preference with this listener, so newValue is
            // always its Boolean.
            boolean current = (boolean) newValue;

            AppController.getPrefHelper(getActivity()).setNotificationState(current);
            if (current) {
                Toast.makeText(getActivity(), R.string.message_notification_on, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.message_notification_off, Toast.LENGTH_SHORT).show();
            }
            // Returning true accepts the change, so the switch updates its checked state after the
            // new value is stored.
            return true;
        }
    }

}
