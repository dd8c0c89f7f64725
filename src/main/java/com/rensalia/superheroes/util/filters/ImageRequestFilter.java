/*
 * Matches requests of Volley's ImageRequest type, including its subclasses, whatever their URL.
 */
package com.rensalia.superheroes.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;

/**
 * Matches the image requests.
 */
public class ImageRequestFilter implements RequestQueue.RequestFilter {
    @Override
    public boolean apply(Request<?> request) {
        return request instanceof ImageRequest;
    }
}
