// Stand-in for the host platform's com.garvozo.ignition.common.jsonschema.JsonType (not in the repository).
package com.garvozo.ignition.common.jsonschema;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** The JSON schema value types. */
public enum JsonType {
    OBJECT,
    ARRAY,
    BOOLEAN,
    NUMBER,
    INTEGER,
    STRING,
    NULL;

    /** The type of a JSON value; a number without fraction is INTEGER. A Java null counts as NULL. */
    public static JsonType typeOf(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return NULL;
        } else if (element.isJsonObject()) {
            return OBJECT;
        } else if (element.isJsonArray()) {
            return ARRAY;
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return BOOLEAN;
        } else if (p.isNumber()) {
            double d = p.getAsDouble();
            return d == Math.rint(d) && !Double.isInfinite(d) ? INTEGER : NUMBER;
        }
        return STRING;
    }
}
