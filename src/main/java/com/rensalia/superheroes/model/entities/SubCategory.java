/*
 * A subcategory listed under a Category, known by its id and name.
 */
package com.rensalia.superheroes.model.entities;

public class SubCategory {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
