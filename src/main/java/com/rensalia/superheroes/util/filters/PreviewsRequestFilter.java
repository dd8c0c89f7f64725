/*
 * Matches requests whose URL query has action=previews. A request with no action parameter gives
 * null, and null does not match.
 */
package com.rensalia.superheroes.util.filters;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Matches the service requests of action "previews".
 */
public class PreviewsRequestFilter implements RequestQueue.RequestFilter {
    @Override
    public boolean apply(Request<?> request) {
        return "previews".equals(Uri.parse(request.getUrl()).getQueryParameter("action"));
    }
}
