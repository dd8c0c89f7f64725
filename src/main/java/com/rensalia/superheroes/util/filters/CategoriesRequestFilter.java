/*
 * Matches requests whose URL query has action=categories. A request with no action parameter gives
 * null, and null does not match.
 */
package com.rensalia.superheroes.util.filters;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Matches the service requests of action "categories".
 */
public class CategoriesRequestFilter implements RequestQueue.RequestFilter {
    @Override
    public boolean apply(Request<?> request) {
        return "categories".equals(Uri.parse(request.getUrl()).getQueryParameter("action"));
    }
}
