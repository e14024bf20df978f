package com.cynovik.guide.model;

import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.IconCategory;

/**
 * A cell of the icon lists (fragment.IconListFrag), grouped by its category.
 */
public interface IconItem<C extends IconCategory<C>> {
    long getId();

    String getIconUrl(int width, int height);

    int getWidth();

    int getHeight();

    int getPlaceHolderResource();

    String getTitle();

    Coordinate getLocation();

    C getCategory();

    boolean isAvailable();

    /**
     * True for an item that takes a whole row.
     */
    boolean fullWidth();
}
