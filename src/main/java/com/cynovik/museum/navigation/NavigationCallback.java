package com.cynovik.museum.navigation;

import com.cynovik.sdk.core.model.indoor.WayNode;
import com.sromku.polygon.Point;

import io.reactivex.Observable;

import java.util.List;

/**
 * Receiver of a route and of the user's location and heading, for a turn-by-turn aid.
 */
public interface NavigationCallback {
    /** Starts guiding along the route; emits the nodes still ahead whenever they change. */
    Observable<List<WayNode>> startNav(WayNode[] routes);

    void stopNav();

    /** Location in floor plan coordinates. */
    void onNewLocation(Point point);

    /** Heading in degrees. */
    void onNewOrientation(float orientation);
}
