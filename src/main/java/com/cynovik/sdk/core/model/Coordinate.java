package com.cynovik.sdk.core.model;

import java.io.Serializable;

/**
 * A latitude and longitude in degrees.
 */
public class Coordinate implements Serializable {
    private static final long serialVersionUID = 3360932105526384731L;

    public final double latitude;
    public final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Parses one point written as "lat,lon", e.g. "55.68,12.58"; blanks around the parts are
     * ignored.
     */
    public Coordinate(String point) {
        final String[] parts = point.split(",");
        this.latitude = Double.parseDouble(parts[0].trim());
        this.longitude = Double.parseDouble(parts[1].trim());
    }
}
