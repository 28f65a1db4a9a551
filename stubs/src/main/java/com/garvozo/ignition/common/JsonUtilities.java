// Stand-in for the host platform's com.garvozo.ignition.common.JsonUtilities (not in the repository).
package com.garvozo.ignition.common;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/** Reading members of JSON trees by dotted path ("a.b[0].c"), with defaults, and small tree helpers. */
public class JsonUtilities {

    private static final Gson GSON = new Gson();

    /** The element at the path, or empty when any step is missing or null. */
    public static Optional<JsonElement> read(JsonElement root, String path) {
        if (root == null || root.isJsonNull() || path == null) {
            return Optional.empty();
        }
        // A member whose name holds the whole path (dots included) wins over navigation.
        if (root.isJsonObject() && root.getAsJsonObject().has(path)) {
            JsonElement e = root.getAsJsonObject().get(path);
            return e == null || e.isJsonNull() ? Optional.empty() : Optional.of(e);
        }
        JsonElement current = root;
        JsonPath[] elements = JsonPath.parse(path).getPathElements();
        for (JsonPath element : elements) {
            Object key = element.getKey();
            if (key instanceof Integer && current.isJsonArray()) {
                JsonArray array = current.getAsJsonArray();
                int index = (Integer) key;
                current = index >= 0 && index < array.size() ? array.get(index) : null;
            } else if (current.isJsonObject()) {
                current = current.getAsJsonObject().get(String.valueOf(key));
            } else {
                current = null;
            }
            if (current == null || current.isJsonNull()) {
                return Optional.empty();
            }
        }
        return Optional.of(current);
    }

    public static String readString(JsonElement root, String path, String defaultValue) {
        return read(root, path)
            .filter(JsonElement::isJsonPrimitive)
            .map(JsonElement::getAsString)
            .orElse(defaultValue);
    }

    public static boolean readBoolean(JsonElement root, String path, boolean defaultValue) {
        Optional<JsonPrimitive> p = primitiveAt(root, path);
        if (p.isEmpty()) {
            return defaultValue;
        }
        if (p.get().isBoolean()) {
            return p.get().getAsBoolean();
        }
        if (p.get().isNumber()) {
            return p.get().getAsDouble() != 0;
        }
        return Boolean.parseBoolean(p.get().getAsString());
    }

    public static double readNumber(JsonElement root, String path, double defaultValue) {
        Optional<JsonPrimitive> p = primitiveAt(root, path);
        try {
            return p.isPresent() ? p.get().getAsDouble() : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int readInteger(JsonElement root, String path, int defaultValue) {
        Optional<JsonPrimitive> p = primitiveAt(root, path);
        try {
            return p.isPresent() ? (int) p.get().getAsDouble() : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long readLong(JsonElement root, String path, long defaultValue) {
        Optional<JsonPrimitive> p = primitiveAt(root, path);
        try {
            return p.isPresent() ? p.get().getAsLong() : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static short readShort(JsonElement root, String path, short defaultValue) {
        return (short) readInteger(root, path, defaultValue);
    }

    public static Optional<JsonObject> readObject(JsonElement root, String path) {
        return read(root, path).filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject);
    }

    public static Optional<JsonArray> readArray(JsonElement root, String path) {
        return read(root, path).filter(JsonElement::isJsonArray).map(JsonElement::getAsJsonArray);
    }

    private static Optional<JsonPrimitive> primitiveAt(JsonElement root, String path) {
        return read(root, path).filter(JsonElement::isJsonPrimitive).map(JsonElement::getAsJsonPrimitive);
    }

    /** Builds an object from alternating keys and values. */
    public static JsonObject asJsonObject(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            object.add(String.valueOf(keysAndValues[i]), toElement(keysAndValues[i + 1]));
        }
        return object;
    }

    /** A JSON primitive for a plain value; null becomes JSON null. */
    public static JsonElement primitive(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Character) {
            return new JsonPrimitive((Character) value);
        } else if (value instanceof java.util.Date) {
            return new JsonPrimitive(((java.util.Date) value).getTime());
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    private static JsonElement toElement(Object value) {
        if (value == null || value instanceof JsonElement || value instanceof Number
            || value instanceof Boolean || value instanceof Character || value instanceof String) {
            return primitive(value);
        }
        return GSON.toJsonTree(value);
    }

    /**
     * A deep merge into a new object: members of each later object replace those before, except
     * that two objects under the same key are merged in turn. No input is changed; nulls are
     * skipped.
     */
    public static JsonObject merge(JsonObject base, JsonObject... overrides) {
        JsonObject result = base == null ? new JsonObject() : base.deepCopy();
        for (JsonObject override : overrides) {
            result = mergeTwo(result, override);
        }
        return result;
    }

    private static JsonObject mergeTwo(JsonObject base, JsonObject overrides) {
        JsonObject result = base.deepCopy();
        if (overrides == null) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
            JsonElement existing = result.get(entry.getKey());
            JsonElement value = entry.getValue();
            if (existing != null && existing.isJsonObject() && value != null && value.isJsonObject()) {
                result.add(entry.getKey(), mergeTwo(existing.getAsJsonObject(), value.getAsJsonObject()));
            } else {
                result.add(entry.getKey(), value == null ? JsonNull.INSTANCE : value.deepCopy());
            }
        }
        return result;
    }

    /** A deep copy whose object members are in sorted key order, so equal trees print equally. */
    @SuppressWarnings("unchecked")
    public static <T extends JsonElement> T createDeterministicCopy(T element) {
        if (element == null) {
            return null;
        }
        if (element.isJsonObject()) {
            JsonObject source = element.getAsJsonObject();
            List<String> keys = new ArrayList<>(source.keySet());
            Collections.sort(keys);
            JsonObject copy = new JsonObject();
            for (String key : keys) {
                copy.add(key, createDeterministicCopy(source.get(key)));
            }
            return (T) copy;
        } else if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) {
                copy.add(createDeterministicCopy(e));
            }
            return (T) copy;
        }
        return (T) element.deepCopy();
    }

    /** A deep copy that leaves out every member (and its subtree) whose path fails the filter. */
    public static JsonObject createFilteredCopy(JsonObject object, Predicate<JsonPath> keep) {
        return (JsonObject) filteredCopy(object, JsonPath.ROOT, keep);
    }

    private static JsonElement filteredCopy(JsonElement element, JsonPath path, Predicate<JsonPath> keep) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonPath child = path.createChildPath(entry.getKey());
                if (keep.test(child)) {
                    copy.add(entry.getKey(), filteredCopy(entry.getValue(), child, keep));
                }
            }
            return copy;
        } else if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonPath child = path.createChildPath(i);
                if (keep.test(child)) {
                    copy.add(filteredCopy(array.get(i), child, keep));
                }
            }
            return copy;
        }
        return element.deepCopy();
    }
}
