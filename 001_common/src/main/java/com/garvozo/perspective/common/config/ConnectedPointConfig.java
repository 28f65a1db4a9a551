/*
 * Describes a point with float coordinates and an optional array of further points it connects to,
 * so points can form a nested structure. Equality compares the coordinates and the connections
 * array element by element, which calls equals on each connected point in turn. The Gson adapter
 * writes x and y every time and connections only when the array is non-null.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class ConnectedPointConfig {
    public float x;
    public float y;
    public ConnectedPointConfig[] connections;

    public ConnectedPointConfig() {
        this.x = 0;
        this.y = 0;
    }

    /**
     * Integer coordinates are widened to float, so new ConnectedPointConfig(3, 4, null) has x 3.0,
     * y 4.0 and no connections.
     */
    public ConnectedPointConfig(int x, int y, ConnectedPointConfig[] connections) {
        this.x = x;
        this.y = y;
        this.connections = connections;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so a subclass instance can compare equal to a base instance with the
        // same values.
        if (obj instanceof ConnectedPointConfig) {
            ConnectedPointConfig that = (ConnectedPointConfig) obj;
            return new EqualsBuilder()
                .append(this.x, that.x)
                .append(this.y, that.y)
                .append(this.connections, that.connections)
                .build();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The connections array is hashed by its contents, matching the element-wise equals.
        return Objects.hash(x, y, Arrays.hashCode(connections));
    }

    public static class StandardGsonAdapter implements JsonSerializer<ConnectedPointConfig> {

        @Override
        public JsonElement serialize(ConnectedPointConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.add("x", context.serialize(src.x));
            obj.add("y", context.serialize(src.y));

            // A null array writes no key, while an empty array is written as [].
            if (src.connections != null) {
                obj.add("connections", context.serialize(src.connections));
            }
            return obj;
        }
    }

}
