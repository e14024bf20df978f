// Stand-in for polygon-contains-point's Polygon (com.sromku.polygon): a closed outline of
// vertices and an even-odd (ray casting) point test.
package com.sromku.polygon;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Point> mVertices;

    private Polygon(List<Point> vertices) {
        mVertices = vertices;
    }

    public static Builder Builder() {
        return new Builder();
    }

    public boolean contains(Point point) {
        return contains(point.x, point.y);
    }

    public boolean contains(double x, double y) {
        boolean inside = false;
        for (int i = 0, j = mVertices.size() - 1; i < mVertices.size(); j = i++) {
            Point a = mVertices.get(i), b = mVertices.get(j);
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) inside = !inside;
        }
        return inside;
    }

    public static final class Builder {
        private final List<Point> mVertices = new ArrayList<>();

        public Builder addVertex(Point point) {
            mVertices.add(point);
            return this;
        }

        public Polygon build() {
            if (mVertices.size() < 3) throw new IllegalStateException("a polygon needs at least 3 vertices");
            return new Polygon(new ArrayList<>(mVertices));
        }
    }
}
