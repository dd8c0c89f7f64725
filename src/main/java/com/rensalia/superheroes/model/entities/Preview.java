/*
 * One wallpaper preview, holding its id, tags, size and image URL. The last path segment of the
 * URL serves as the file name for page images and the image cache.
 */
package com.rensalia.superheroes.model.entities;

public class Preview {
    private int id;
    private String url;
    private String tags;
    private int width;
    private int height;

    public Preview(int id, String url, String tags, int width, int height) {
        this.id = id;
        this.url = url;
        this.tags = tags;
        this.width = width;
        this.height = height;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTags() {
        return tags;
    }
}
