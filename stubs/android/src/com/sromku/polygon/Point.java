// Stand-in for polygon-contains-point's Point (com.sromku.polygon), with the distanceTo the
// indoor navigation calls.
package com.sromku.polygon;

public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public double distanceTo(Point other) {
        return Math.hypot(x - other.x, y - other.y);
    }
}
