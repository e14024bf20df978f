package com.cynovik.museum.navigation;

/**
 * A heading source that reports to a {@link NavigationCallback} from its creation until released.
 */
public interface OrientationGetter {
    void release();
}
