/*
 * A drawer category as the service sends it: an id, a name and an optional list of subcategories.
 * Categories made with the constructor have no list, and getCount reports zero for them.
 */
package com.rensalia.superheroes.model.entities;

import java.util.List;

/**
 * A drawer category as the service sends it, with its subcategories (none for the fixed ones).
 */
public class Category {
    private int id;
    private String name;
    private List<SubCategory> subcategories;

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return subcategories == null ? 0 : subcategories.size();
    }

    /**
     * position must be below getCount(). On a category without subcategories, this call fails.
     */
    public SubCategory getChild(int position) {
        return subcategories.get(position);
    }

    public String getChildName(int position) {
        return getChild(position).getName();
    }

    public int getChildId(int position) {
        return getChild(position).getId();
    }
}
