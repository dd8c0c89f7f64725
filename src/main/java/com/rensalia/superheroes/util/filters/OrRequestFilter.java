/*
 * Matches a request when any of the given filters matches it.
 */
package com.rensalia.superheroes.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Matches a request that any of the given filters matches.
 */
public class OrRequestFilter implements RequestQueue.RequestFilter {
    private final RequestQueue.RequestFilter[] filters;

    public OrRequestFilter(RequestQueue.RequestFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean apply(Request<?> request) {
        // Stops at the first filter that matches. With no filters, nothing matches.
        for (RequestQueue.RequestFilter filter : filters) {
            if (filter.apply(request)) {
                return true;
            }
        }
        return false;
    }
}
