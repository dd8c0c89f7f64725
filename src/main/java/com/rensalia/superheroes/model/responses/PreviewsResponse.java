package com.rensalia.superheroes.model.responses;

import com.rensalia.superheroes.model.entities.Preview;

/**
 * One page of previews, with the number of previews the whole listing has on the server.
 */
public class PreviewsResponse {
    private int count;
    private Preview[] previews;

    public int getCount() {
        return count;
    }

    public Preview[] getPreviews() {
        return previews;
    }
}
