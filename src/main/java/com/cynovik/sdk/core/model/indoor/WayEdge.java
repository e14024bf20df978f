/*
 * Reads one edge of the indoor way-finding graph from a JSON object into an immutable value whose
 * public final fields are set once by fromJson.
 */
package com.cynovik.sdk.core.model.indoor;

import android.util.JsonReader;

import com.cynovik.sdk.core.Constants;

import java.io.IOException;

/**
 * A walkable link between two way nodes, possibly on different floors. JSON keys: from_node,
 * to_node and direction ("TWO_WAY", the default, or "ONE_WAY" from from_node to to_node).
 */
public class WayEdge {
    public enum EdgeDirection {ONE_WAY, TWO_WAY}

    public final long fromNodeId;
    public final long toNodeId;
    public final EdgeDirection direction;

    private WayEdge(long fromNodeId, long toNodeId, EdgeDirection direction) {
        this.fromNodeId = fromNodeId;
        this.toNodeId = toNodeId;
        this.direction = direction;
    }

    static WayEdge fromJson(JsonReader reader) throws IOException {
        // A missing from_node or to_node leaves 0 in place of that node id.
        long from = 0;
        long to = 0;
        EdgeDirection direction = EdgeDirection.TWO_WAY;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (Constants.PLIST_KEY_FROM_NODE.equals(name)) {
                from = reader.nextLong();
            } else if (Constants.PLIST_KEY_TO_NODE.equals(name)) {
                to = reader.nextLong();
            } else if (Constants.PLIST_KEY_DIRECTION.equals(name)) {
                // Compared case-insensitively; any other text, e.g. "one-way", falls back to
                // TWO_WAY.
                direction = "ONE_WAY".equalsIgnoreCase(reader.nextString()) ? EdgeDirection.ONE_WAY : EdgeDirection.TWO_WAY;
            } else {
                // Unknown keys are skipped whole so the reader stays aligned for the next name.
                reader.skipValue();
            }
        }
        reader.endObject();
        return new WayEdge(from, to, direction);
    }
}
