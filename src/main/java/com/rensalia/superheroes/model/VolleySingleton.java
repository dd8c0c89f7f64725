/*
 * Holds the single Volley request queue the app shares, with a disk cache and a network stack,
 * plus the service's base URLs. The first getInstance call builds and starts the queue; requests
 * are then added, optionally with a tag, and cancelled through RequestFilter objects.
 */
package com.rensalia.superheroes.model;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The one request queue of the app, and where the wallpaper service lives.
 */
public class VolleySingleton {
    /**
     * The setting that points the app at the wallpaper service: the stand-in server on this
     * machine (stubs/server).
     */
    public static final String WALLPAPERS_API_URL = "http://localhost:8765/api.php";
    public static final String PAGES_URL = "http://localhost:8765/pages";

    private static VolleySingleton instance;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        // The folder lies inside the app cache, so StorageHelper.clearCache deletes it too.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        // A queue built by hand does not run until start is called, and an unstarted queue never
        // sends a request.
        requestQueue.start();
    }

    /**
     * Synchronized so that two threads calling it first cannot build two queues. Only the first
     * caller's context is used.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    /**
     * The tag lets TagRequestFilter pick out these requests later for cancelAll.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        addToRequestQueue(request);
    }

    public void cancelAll(RequestQueue.RequestFilter filter) {
        requestQueue.cancelAll(filter);
    }

    public Cache getCache() {
        return requestQueue.getCache();
    }
}
