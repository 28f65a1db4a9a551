// Stand-in for the host platform's com.garvozo.ignition.common.JSType (not in the repository).
package com.garvozo.ignition.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/** The JavaScript type of a JSON element or Java value. */
public enum JSType {
    Null, Boolean, Number, String, Object, Array;

    public boolean isPrimitive() {
        return this != Object && this != Array;
    }

    public static JSType ofElement(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Null;
        } else if (element.isJsonObject()) {
            return Object;
        } else if (element.isJsonArray()) {
            return Array;
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        return p.isBoolean() ? Boolean : p.isNumber() ? Number : String;
    }

    public static JSType ofObject(Object value) {
        if (value == null) {
            return Null;
        } else if (value instanceof java.lang.Boolean) {
            return Boolean;
        } else if (value instanceof java.lang.Number) {
            return Number;
        } else if (value instanceof CharSequence || value instanceof Character) {
            return String;
        } else if (value instanceof Collection || value.getClass().isArray()) {
            return Array;
        } else if (value instanceof Map) {
            return Object;
        } else if (value instanceof JsonElement) {
            return ofElement((JsonElement) value);
        }
        return Object;
    }

    /** The JSON primitive for a value of this type: null, a boolean, a number or a string. */
    public JsonElement toJsonPrimitive(Object value) {
        if (value == null || this == Null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (this == Boolean && value instanceof java.lang.Boolean) {
            return new JsonPrimitive((java.lang.Boolean) value);
        } else if (this == Number && value instanceof java.lang.Number) {
            return new JsonPrimitive((java.lang.Number) value);
        }
        return new JsonPrimitive(value.toString());
    }

    public static Object toJava(JsonPrimitive primitive) {
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isNumber()) {
            return getAsNumber(primitive);
        }
        return primitive.getAsString();
    }

    /** Whole numbers as Integer or Long where they fit, other numbers as Double. */
    public static java.lang.Number getAsNumber(JsonPrimitive primitive) {
        BigDecimal decimal = primitive.getAsBigDecimal();
        try {
            long l = decimal.longValueExact();
            return l == (int) l ? (java.lang.Number) (int) l : (java.lang.Number) l;
        } catch (ArithmeticException e) {
            return decimal.doubleValue();
        }
    }
}
