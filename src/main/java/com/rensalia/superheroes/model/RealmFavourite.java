/*
 * One stored favourite wallpaper, with its image URL, its tags and the time set through setTime.
 */
package com.rensalia.superheroes.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A wallpaper the user marked as favourite, keyed by the wallpaper id.
 */
public class RealmFavourite extends RealmObject {
    /**
     * The primary key allows at most one stored favourite per wallpaper id.
     */
    @PrimaryKey
    private int id;
    private String url;
    private String tags;
    private long time;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
