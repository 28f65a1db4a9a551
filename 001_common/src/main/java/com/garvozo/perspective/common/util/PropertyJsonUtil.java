/*
 * Strips qualified-value markup from JSON so only plain values remain. decodeQualifiedValueJson
 * dispatches by element kind and recurses through the object and array decoders. Objects tagged
 * with a "$" type code are reduced to their payload: $v, $a, $ts, $columns, or the remaining
 * members for maps. Untagged objects lose their "$"-prefixed keys, and primitives pass through.
 * nodeTypeCode supplies the tag, and unknown codes are logged and decode to null.
 */
package com.garvozo.perspective.common.util;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PropertyJsonUtil {
    /**
     * Type codes read from an object's "$" member, each paired with the key that holds that type's
     * payload; the map types have no payload key because the object's other members are the
     * payload.
     */
    public static final String QUALITY_VALUE_TYPE  = "qv";
    public static final String QV_VALUE_KEY = "$v";

    public static final String MAP_TYPE = "map";
    public static final String MAP_MERGE_TYPE = "map/merge";

    public static final String DATASET_VALUE_TYPE = "ds";

    public static final String ARRAY_TYPE  = "array";
    public static final String ARRAY_MERGE_TYPE  = "array/merge";
    public static final String ARRAY_VALUE_KEY  = "$a";

    public static final String TIMESTAMP_VALUE_TYPE = "ts";
    public static final String TIMESTAMP_VALUE_KEY = "$ts";

    private static final LoggerEx LOG = PerspectiveModule.getLogger("PropertyJsonUtil");

    private PropertyJsonUtil() {
        // Don't instantiate me
    }

    /**
     * Dispatches on the element's kind: primitives come back as they are, objects and arrays are
     * decoded recursively, and JSON null becomes the shared JsonNull; the final null is reached
     * only for an element of none of these kinds.
     */
    @Nullable
    public static JsonElement decodeQualifiedValueJson(JsonElement element) {
        if (element == null) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            return element.getAsJsonPrimitive();
        } else if (element.isJsonObject()) {
            return decodeQualifiedJsonObjectValue(element.getAsJsonObject());
        } else if (element.isJsonArray()) {
            return decodeQualifiedJsonArrayValue(element.getAsJsonArray());
        } else if (element.isJsonNull()) {
            return JsonNull.INSTANCE;
        }

        return null;
    }

    @Nullable
    public static JsonElement decodeQualifiedJsonObjectValue(@Nonnull JsonObject json) {
        // A "$" member marks a tagged object; for example {"$":["qv"],"$v":5} yields the code "qv"
        // and decodes to the primitive 5.
        if (json.has("$")) {
            Optional<String> maybeNodeType = nodeTypeCode(json.get("$"));
            if (maybeNodeType.isPresent()) {
                String code = maybeNodeType.get();
                switch (code) {
                    case DATASET_VALUE_TYPE:
                        return decodeQualifiedJsonDatasetValue(json);
                    case QUALITY_VALUE_TYPE:
                        // A missing payload key gives a null member, which decodes to null.
                        return decodeQualifiedValueJson(json.get(QV_VALUE_KEY));
                    case ARRAY_TYPE:
                    case ARRAY_MERGE_TYPE:
                        return decodeQualifiedValueJson(json.get(ARRAY_VALUE_KEY));
                    case MAP_TYPE:
                    case MAP_MERGE_TYPE:
                        // Copying first keeps the caller's object unchanged; with "$" gone, the
                        // recursive call takes the untagged branch, which also drops any other
                        // "$"-prefixed keys.
                        JsonObject clone = json.deepCopy();
                        clone.remove("$");
                        return decodeQualifiedValueJson(clone);
                    case TIMESTAMP_VALUE_TYPE:
                        return decodeQualifiedValueJson(json.get(TIMESTAMP_VALUE_KEY));
                    default:
                        LOG.warnf("Received unknown type code '%s' in qualified value json %s", code, json.toString());
                        return null;
                }
            } else {
                // A "$" member that yields no string code leaves the object returned as is, with
                // its "$" keys kept and its members not decoded.
                return json;
            }
        } else {
            // Untagged objects become a new object without "$"-prefixed keys; for example
            // {"a":{"$":"ts","$ts":100},"$x":1} becomes {"a":100}.
            JsonObject cleaned = new JsonObject();
            json.entrySet().forEach(entry -> {
                String key = entry.getKey();
                if (!key.startsWith("$")) {
                    cleaned.add(entry.getKey(), decodeQualifiedValueJson(entry.getValue()));
                }
            });

            return cleaned;
        }
    }

    /**
     * Returns the "$columns" member of an object tagged "ds" without decoding it further; any
     * other input, including null, comes back unchanged after a log line.
     */
    @Nullable
    public static JsonElement decodeQualifiedJsonDatasetValue(@Nullable JsonElement element) {
        JsonElement result = element;

        if (element != null && element.isJsonObject()) {
            JsonObject json = element.getAsJsonObject();
            if (json.has("$") && nodeTypeCode(json.get("$")).isPresent()) {
                String type = nodeTypeCode(json.get("$")).get();
                if (DATASET_VALUE_TYPE.equals(type) && json.has("$columns")) {
                    result = json.get("$columns");
                } else {
                    // Something unexpected has happened, log and return original value
                    LOG.warnf("Element declared as dataset type is missing '$columns' key.");
                }
            } else {
                // When the element doesn't declare a type, it can be treated as we would any other element.
                LOG.debugf("Element '%s' was not dataset.  Returning element unmodified. ", element.toString());
            }
        } else {
            LOG.debugf("Element '%s' was not dataset.  Returning element unmodified. " ,
                (element == null ? "null" : element.toString()));
        }

        // Give up and just return what we got
        return result;
    }



    /**
     * Reads the type code from a "$" value that is either a string or an array whose first element
     * is a string; null, an empty array or a non-string gives empty.
     */
    private static Optional<String> nodeTypeCode(@Nullable JsonElement dollarMetaValue) {
        if (dollarMetaValue != null) {
            if (dollarMetaValue.isJsonArray()) {
                JsonArray qvFormattedArray = dollarMetaValue.getAsJsonArray();
                if (qvFormattedArray.size() >= 1) {
                    return getAsString(qvFormattedArray.get(0));
                }
            } else {
                return getAsString(dollarMetaValue);
            }
        }
        return Optional.empty();
    }

    @Nonnull
    private static JsonArray decodeQualifiedJsonArrayValue(@Nullable JsonArray array) {
        JsonArray cleansed = new JsonArray();

        if (array != null) {
            array.forEach(item -> {
                JsonElement cleanedItem = decodeQualifiedValueJson(item);
                cleansed.add(cleanedItem);
            });
        } // if array not null

        return cleansed;
    }

    /**
     * Empty unless the element is a JSON string primitive, so numbers and booleans are not turned
     * into text.
     */
    public static Optional<String> getAsString(@Nullable JsonElement element) {
        if (element != null && isStringValue(element)) {
            return Optional.of(element.getAsJsonPrimitive().getAsString());
        }
        return Optional.empty();
    }

    public static boolean isStringValue(@Nullable JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
    }
}
