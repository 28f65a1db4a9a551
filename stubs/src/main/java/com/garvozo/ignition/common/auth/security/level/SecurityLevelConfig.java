// Stand-in for the host platform's com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig (not in the repository).
package com.garvozo.ignition.common.auth.security.level;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** A node of the security level tree: a name and its child levels. */
public class SecurityLevelConfig {

    private final String name;
    private final List<SecurityLevelConfig> children;

    public SecurityLevelConfig(String name, Collection<SecurityLevelConfig> children) {
        this.name = name;
        this.children = new ArrayList<>(children);
    }

    public String getName() {
        return name;
    }

    /** A Gson that reads and writes levels with their children. */
    public static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder()
        .registerTypeAdapter(SecurityLevelConfig.class, new GsonAdapter())
        .create();

    /** This level and its children as JSON text, {"name": ..., "children": [...]}. */
    public String toJson() {
        return GSON.toJson(this, SecurityLevelConfig.class);
    }

    /** The level (with its children) written by toJson. */
    public static SecurityLevelConfig fromJson(String json) {
        return GSON.fromJson(json, SecurityLevelConfig.class);
    }

    /** The path of names from this level to each of its leaves, this level first. */
    public String[][] toPaths() {
        List<String[]> paths = new ArrayList<>();
        for (List<String> leaf : leafPaths(List.of(this))) {
            paths.add(leaf.toArray(new String[0]));
        }
        return paths.toArray(new String[0][]);
    }

    public ImmutableList<SecurityLevelConfig> getChildren() {
        return ImmutableList.copyOf(children);
    }

    /** The level trees that hold the given paths (each path is a list of level names, root first). */
    public static ImmutableCollection<SecurityLevelConfig> fromPaths(String[][] paths) {
        List<SecurityLevelConfig> roots = new ArrayList<>();
        for (String[] path : paths) {
            List<SecurityLevelConfig> level = roots;
            for (String part : path) {
                SecurityLevelConfig node = find(level, part);
                if (node == null) {
                    node = new SecurityLevelConfig(part, List.of());
                    level.add(node);
                }
                level = node.children;
            }
        }
        return ImmutableList.copyOf(roots);
    }

    private static SecurityLevelConfig find(Collection<SecurityLevelConfig> levels, String name) {
        for (SecurityLevelConfig level : levels) {
            if (level.name.equalsIgnoreCase(name)) {
                return level;
            }
        }
        return null;
    }

    /** Whether these trees hold the path of names, root first. */
    public static boolean containsPath(Collection<SecurityLevelConfig> levels, List<String> path) {
        Collection<SecurityLevelConfig> current = levels;
        for (String part : path) {
            SecurityLevelConfig node = find(current, part);
            if (node == null) {
                return false;
            }
            current = node.children;
        }
        return true;
    }

    /** The root-to-leaf name paths of these trees. */
    public static List<List<String>> leafPaths(Collection<SecurityLevelConfig> levels) {
        List<List<String>> result = new ArrayList<>();
        for (SecurityLevelConfig level : levels) {
            if (level.children.isEmpty()) {
                result.add(List.of(level.name));
            } else {
                for (List<String> sub : leafPaths(level.children)) {
                    List<String> path = new ArrayList<>();
                    path.add(level.name);
                    path.addAll(sub);
                    result.add(path);
                }
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SecurityLevelConfig)) {
            return false;
        }
        SecurityLevelConfig other = (SecurityLevelConfig) o;
        return Objects.equals(name, other.name) && Objects.equals(children, other.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, children);
    }

    /**
     * Reads and writes a level as {"name": ..., "children": [...]}; without includeChildren only
     * the name is written.
     */
    public static class GsonAdapter implements com.google.gson.JsonSerializer<SecurityLevelConfig>,
        com.google.gson.JsonDeserializer<SecurityLevelConfig> {

        private final boolean includeChildren;

        public GsonAdapter() {
            this(true);
        }

        public GsonAdapter(boolean includeChildren) {
            this.includeChildren = includeChildren;
        }

        @Override
        public com.google.gson.JsonElement serialize(SecurityLevelConfig src, java.lang.reflect.Type typeOfSrc,
                                                     com.google.gson.JsonSerializationContext context) {
            com.google.gson.JsonObject json = new com.google.gson.JsonObject();
            json.addProperty("name", src.name);
            if (includeChildren) {
                com.google.gson.JsonArray children = new com.google.gson.JsonArray();
                src.children.forEach(child -> children.add(serialize(child, typeOfSrc, context)));
                json.add("children", children);
            }
            return json;
        }

        @Override
        public SecurityLevelConfig deserialize(com.google.gson.JsonElement json, java.lang.reflect.Type typeOfT,
                                               com.google.gson.JsonDeserializationContext context) {
            if (json.isJsonPrimitive()) {
                return new SecurityLevelConfig(json.getAsString(), List.of());
            }
            com.google.gson.JsonObject object = json.getAsJsonObject();
            List<SecurityLevelConfig> children = new ArrayList<>();
            if (object.has("children") && object.get("children").isJsonArray()) {
                object.getAsJsonArray("children").forEach(child -> children.add(deserialize(child, typeOfT, context)));
            }
            return new SecurityLevelConfig(object.get("name").getAsString(), children);
        }
    }

    @Override
    public String toString() {
        return children.isEmpty() ? name : name + children;
    }
}
