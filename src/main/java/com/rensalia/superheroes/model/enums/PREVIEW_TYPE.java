package com.rensalia.superheroes.model.enums;

/**
 * Image types served for every wallpaper. The lower-cased name is the URL segment and the
 * "type" parameter.
 */
public enum PREVIEW_TYPE {
    ICO_V, ICO_H, PIC_V, orsrc
}
