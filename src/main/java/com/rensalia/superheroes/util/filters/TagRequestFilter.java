/*
 * Matches requests whose tag equals the given tag. An untagged request never matches, and the tag
 * passed in must not be null.
 */
package com.rensalia.superheroes.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Matches the requests carrying the given tag.
 */
public class TagRequestFilter implements RequestQueue.RequestFilter {
    private final Object tag;

    public TagRequestFilter(Object tag) {
        this.tag = tag;
    }

    @Override
    public boolean apply(Request<?> request) {
        return tag.equals(request.getTag());
    }
}
