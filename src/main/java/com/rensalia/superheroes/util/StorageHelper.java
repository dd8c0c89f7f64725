/*
 * Finds the external album folder that downloads go to, creating it when needed, and asks the
 * media scanner to index saved files. It also manages the app's cache directory, whose images
 * subfolder holds the page images.
 */
package com.rensalia.superheroes.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

/**
 * The album that downloads go to, and the app's cache, which holds the shown images.
 */
public class StorageHelper {
    private static final String IMAGES = "images";

    public static File getAlbum(Context context, String dir) {
        // The folder sits directly under the external storage root. mkdirs does nothing if the
        // folder already exists, and its result is not checked.
        File album = new File(Environment.getExternalStorageDirectory(), dir);
        album.mkdirs();
        return album;
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static File getCacheImage(Context context, String name) {
        File images = new File(context.getCacheDir(), IMAGES);
        images.mkdirs();
        return new File(images, name);
    }

    /**
     * Any entry in the cache counts, including the volley folder; an unreadable directory gives
     * null and so false.
     */
    public static boolean canClearCache(Context context) {
        String[] files = context.getCacheDir().list();
        return files != null && files.length > 0;
    }

    public static void clearCache(Context context) {
        delete(context.getCacheDir());
        // The cache directory is deleted along with its contents, so it is created again for later
        // writes.
        context.getCacheDir().mkdirs();
    }

    /**
     * Children are deleted depth-first, because File.delete removes a directory only once it is
     * empty.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
