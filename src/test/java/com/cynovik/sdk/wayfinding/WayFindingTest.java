/*
 * Tests WayFinding.findWay on a two-floor guide parsed from inline JSON. The cases are the
 * shortest path on one floor, a path across floors when no position is given, and a
 * NoSuchElementException when the only link between the floors runs the other way. The helpers
 * region, node and edge format the JSON pieces with Locale.US so decimals always use a dot. ids
 * turns the returned WayNode array into ids for assertArrayEquals.
 */
package com.cynovik.sdk.wayfinding;

import static org.junit.Assert.assertArrayEquals;

import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.sromku.polygon.Point;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WayFindingTest {
    // Floor 0 (10 m x 10 m): 1 -(4 m)- 2 -(4 m)- 3 along the top, and the detour 1 - 4 - 3 through
    // the bottom; region "a" holds node 3. Floor 1: node 5 in region "b", reached from 3 by a
    // one-way edge (stairs down not allowed).
    private static final String CONFIG = "{\"title\": \"Ways\", \"floors\": ["
            + "{\"width\": 10, \"height\": 10, \"regions\": [" + region("a", 0.8) + "], \"way_nodes\": ["
            + node(1, 0.1, 0.1) + "," + node(2, 0.5, 0.1) + "," + node(3, 0.9, 0.1) + "," + node(4, 0.5, 0.9) + "]},"
            + "{\"width\": 10, \"height\": 10, \"regions\": [" + region("b", 0.4) + "], \"way_nodes\": ["
            + node(5, 0.5, 0.1) + "]}],"
            + "\"way_edges\": [" + edge(1, 2, "TWO_WAY") + "," + edge(3, 2, "TWO_WAY") + "," + edge(1, 4, "TWO_WAY") + ","
            + edge(4, 3, "TWO_WAY") + "," + edge(3, 5, "ONE_WAY") + "]}";

    /**
     * Parsed for each test instance; parse() turns an IOException into an AssertionError, so a
     * broken config fails the test as it is built.
     */
    private final IndoorGuide guide = parse();

    @Test
    public void findsTheShortestWay() {
        // Nodes on the 10 m floor: 1 at (1, 1), 3 at (9, 1), 4 at (5, 9). The top path 1-2-3 is 8
        // m, while 1-4-3 is about 8.94 + 8.94 = 17.9 m, so the top path wins.
        assertArrayEquals(new long[]{1, 2, 3}, ids(WayFinding.findWay(guide, 0, new Point(0.15f, 0.2f), region(0)).blockingGet()));
        // no position: from the floor's first node, across floors
        assertArrayEquals(new long[]{1, 2, 3, 5}, ids(WayFinding.findWay(guide, 0, null, region(1)).blockingGet()));
    }

    @Test
    public void noWayIsAnError() {
        // the only edge between the floors is one-way upwards
        WayFinding.findWay(guide, 1, new Point(0.5f, 0.1f), region(0)).test().assertError(NoSuchElementException.class);
    }

    private IndoorRegion region(int floor) {
        // Each floor in CONFIG has exactly one region, so index 0 is region a on floor 0 and
        // region b on floor 1.
        return guide.getFloor(floor).getRegions()[0];
    }

    private static long[] ids(WayNode[] nodes) {
        long[] ids = new long[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            ids[i] = nodes[i].id;
        }
        return ids;
    }

    private static IndoorGuide parse() {
        try {
            return IndoorGuide.parseConfig(null, "ways", "en", new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String region(String id, double left) {
        // A rectangle 0.2 wide from left across the strip y 0 to 0.2; at 0.8 it covers node 3 (x
        // 0.9), and at 0.4 it covers node 5 (x 0.5).
        return String.format(java.util.Locale.US, "{\"id\": \"%s\", \"title\": \"%s\", \"active_image_area\": [[%.1f, 0], [%.1f, 0], [%.1f, 0.2], [%.1f, 0.2]]}",
                id, id, left, left + 0.2, left + 0.2, left);
    }

    private static String node(long id, double x, double y) {
        return String.format(java.util.Locale.US, "{\"id\": %d, \"point\": [%.1f, %.1f], \"radius\": 0.05}", id, x, y);
    }

    private static String edge(long from, long to, String direction) {
        return String.format(java.util.Locale.US, "{\"from_node\": %d, \"to_node\": %d, \"direction\": \"%s\"}", from, to, direction);
    }
}
