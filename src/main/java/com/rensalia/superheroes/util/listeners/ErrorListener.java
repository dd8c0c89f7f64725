package com.rensalia.superheroes.util.listeners;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rensalia.superheroes.R;

/**
 * Logs a failed request under the given tag and tells the user that the connection failed.
 */
public class ErrorListener implements Response.ErrorListener {
    private final Context context;
    private final String tag;

    public ErrorListener(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(tag, String.format("VOLLEY ERROR: %s", error));
        Toast.makeText(context, R.string.bad_connection, Toast.LENGTH_SHORT).show();
    }
}
