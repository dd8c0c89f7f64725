/*
 * Checks and requests the write external storage permission for an activity.
 */
package com.rensalia.superheroes.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The storage permission that downloads and set-as-wallpaper need.
 */
public class PermissionManager {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public static boolean writePermissionAllowed(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, WRITE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android returns true once the user has denied the permission without choosing not to be
     * asked again.
     */
    public static boolean shouldShowExplanation(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, WRITE);
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult, carrying this requestCode.
     */
    public static void requestWriteStoragePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{WRITE}, requestCode);
    }
}
