// Stand-in for the host platform's com.garvozo.ignition.client.icons.VectorIcons (not in the repository).
package com.garvozo.ignition.client.icons;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.awt.geom.Path2D;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A source of named vector icons. The JSON read by createFromJson maps icon names to polygon
 * outlines, "name": [[x, y], ...] on a 16px grid (or {"points": [...]}).
 */
public class VectorIcons {
    private static final VectorIcons PLATFORM = new VectorIcons();

    private final Map<String, Path2D> paths = new ConcurrentHashMap<>();

    public static VectorIcons createFromJson(Reader reader) {
        VectorIcons icons = new VectorIcons();
        JsonElement root = JsonParser.parseReader(reader);
        if (root != null && root.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                JsonElement points = e.getValue();
                if (points.isJsonObject()) {
                    points = ((JsonObject) points).get("points");
                }
                if (points != null && points.isJsonArray() && points.getAsJsonArray().size() > 0) {
                    Path2D path = new Path2D.Float();
                    boolean first = true;
                    for (JsonElement p : points.getAsJsonArray()) {
                        float x = p.getAsJsonArray().get(0).getAsFloat();
                        float y = p.getAsJsonArray().get(1).getAsFloat();
                        if (first) {
                            path.moveTo(x, y);
                            first = false;
                        } else {
                            path.lineTo(x, y);
                        }
                    }
                    path.closePath();
                    icons.paths.put(e.getKey(), path);
                }
            }
        }
        return icons;
    }

    public VectorIcon getIcon(String name) {
        return new VectorIcon(name, paths.get(name), null);
    }

    public InteractiveVectorIcon getInteractiveIcon(String name) {
        return new InteractiveVectorIcon(name, paths.get(name), null);
    }

    public static VectorIcon get(String name) {
        return PLATFORM.getIcon(name);
    }

    public static VectorIcon get(String name, Color color) {
        return new VectorIcon(name, PLATFORM.paths.get(name), color);
    }

    public static InteractiveVectorIcon getInteractive(String name) {
        return PLATFORM.getInteractiveIcon(name);
    }

    public static InteractiveVectorIcon getInteractive(String name, Color color) {
        return new InteractiveVectorIcon(name, PLATFORM.paths.get(name), color);
    }
}
