/*
 * Receives a string event; DetailPagerAdapter sends "click" or "long".
 */
package com.rensalia.superheroes.util;

public interface OnItemClickListener {
    void onItemClick(String value);
}
