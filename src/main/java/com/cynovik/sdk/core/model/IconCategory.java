package com.cynovik.sdk.core.model;

import android.net.Uri;

/**
 * A category shown as a header of an icon list. Comparable is raw on purpose: implementations
 * declare compareTo(Object).
 */
@SuppressWarnings("rawtypes")
public interface IconCategory<T extends IconCategory<T>> extends Comparable {
    int getId();

    String getTitle();

    T getParent();

    Uri getIconUri();

    boolean shouldShowOnTop();
}
