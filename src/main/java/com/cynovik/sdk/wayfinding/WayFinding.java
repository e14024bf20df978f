package com.cynovik.sdk.wayfinding;

import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayEdge;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.sromku.polygon.Point;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Shortest way over the guide's way graph (way_nodes and way_edges; one-way edges only from their
 * from node, edges may change floor) to the target region.
 */
public final class WayFinding {
    private WayFinding() {
    }

    /**
     * Emits the nodes from the one nearest to start on the given floor (its first node when start
     * is null) to the nearest node inside the target region, or fails with
     * NoSuchElementException when there is no such way. Edge lengths are
     * {@link IndoorFloor#distanceBetween} on the floor of the edge's first node.
     */
    public static Single<WayNode[]> findWay(IndoorGuide guide, int floorIndex, Point start, IndoorRegion target) {
        return Single.fromCallable(() -> {
            if (!guide.hasWayFinding()) {
                throw new NoSuchElementException("guide has no way finding");
            }
            List<WayNode> targets = guide.getNodesInRegion(target);
            WayNode from = nearestNode(guide.getFloor(floorIndex), start);
            if (targets == null || from == null) {
                throw new NoSuchElementException("no way node at start or target");
            }
            Set<Long> targetIds = new HashSet<>();
            for (WayNode node : targets) {
                targetIds.add(node.id);
            }
            // Dijkstra
            Map<Long, Double> distances = new HashMap<>();
            Map<Long, WayNode> previous = new HashMap<>();
            PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
            distances.put(from.id, 0.0);
            queue.add(new Object[]{from, 0.0});
            while (!queue.isEmpty()) {
                Object[] entry = queue.poll();
                WayNode node = (WayNode) entry[0];
                double distance = (Double) entry[1];
                if (distance > distances.get(node.id)) {
                    continue;
                }
                if (targetIds.contains(node.id)) {
                    List<WayNode> way = new ArrayList<>();
                    for (WayNode n = node; n != null; n = previous.get(n.id)) {
                        way.add(n);
                    }
                    Collections.reverse(way);
                    return way.toArray(new WayNode[0]);
                }
                List<WayEdge> edges = guide.getEdgesForNode(node.id);
                if (edges == null) {
                    continue;
                }
                for (WayEdge edge : edges) {
                    WayNode next = guide.getNode(edge.fromNodeId == node.id ? edge.toNodeId : edge.fromNodeId);
                    if (next == null || next == node) {
                        continue;
                    }
                    double nextDistance = distance + node.floor.distanceBetween(node, next);
                    Double known = distances.get(next.id);
                    if (known == null || nextDistance < known) {
                        distances.put(next.id, nextDistance);
                        previous.put(next.id, node);
                        queue.add(new Object[]{next, nextDistance});
                    }
                }
            }
            throw new NoSuchElementException("no way to the region");
        });
    }

    private static WayNode nearestNode(IndoorFloor floor, Point start) {
        WayNode[] nodes = floor.getWayNodes();
        if (nodes == null || nodes.length == 0) {
            return null;
        }
        if (start == null) {
            return nodes[0];
        }
        // compare in metres: plan coordinates scaled by the floor's size
        double scaleX = floor.getScaleX();
        double scaleY = floor.getScaleY();
        WayNode nearest = null;
        double best = Double.MAX_VALUE;
        for (WayNode node : nodes) {
            double distance = Math.hypot((node.point.x - start.x) * scaleX, (node.point.y - start.y) * scaleY);
            if (distance < best) {
                best = distance;
                nearest = node;
            }
        }
        return nearest;
    }
}
