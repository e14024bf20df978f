/*
 * Reads one node of the indoor way-finding graph from a JSON object into an immutable value tied
 * to the floor that the caller passes in.
 */
package com.cynovik.sdk.core.model.indoor;

import android.util.JsonReader;

import com.cynovik.sdk.core.Constants;
import com.sromku.polygon.Point;

import java.io.IOException;

/**
 * A point of the way-finding graph on one floor, in the floor's plan coordinates. JSON keys: id,
 * point ([x, y]) and radius (how near counts as reached).
 */
public class WayNode {
    public final long id;
    public final Point point;
    public final double radius;
    public final IndoorFloor floor;

    private WayNode(long id, Point point, double radius, IndoorFloor floor) {
        this.id = id;
        this.point = point;
        this.radius = radius;
        this.floor = floor;
    }

    static WayNode fromJson(JsonReader reader, IndoorFloor floor) throws IOException {
        long id = 0;
        // Stays null, like radius stays 0, when its key is absent from the object.
        Point point = null;
        double radius = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (Constants.PLIST_KEY_ID.equals(name)) {
                id = reader.nextLong();
            } else if (Constants.PLIST_KEY_POINT.equals(name)) {
                reader.beginArray();
                // Both coordinates are narrowed from double to float for Point, so digits beyond
                // float precision are lost.
                point = new Point((float) reader.nextDouble(), (float) reader.nextDouble());
                reader.endArray();
            } else if (Constants.PLIST_KEY_RADIUS.equals(name)) {
                radius = reader.nextDouble();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // The floor is not read from JSON; it is the one handed in by the caller.
        return new WayNode(id, point, radius, floor);
    }
}
