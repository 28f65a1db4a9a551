/*
 * Wraps one raw value taken from the JavaScript side of JxBrowser and offers typed Optional views
 * of it. Each accessor tests the wrapped value's runtime type, and some also parse strings with
 * commons-lang NumberUtils. toJson turns the value into a Gson tree and walks into nested
 * JsObjects recursively. The wrapped value may be null, in which case most views are empty and
 * toJson gives JsonNull.
 */
package com.garvozo.perspective.designer.model;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;

import org.apache.commons.lang3.math.NumberUtils;
import org.jspecify.annotations.Nullable;

public record JxValue(Object value) {

    public Optional<JsObject> asJsObject() {
        // Only a JsObject instance is returned; every other value, including null, gives empty.
        if (value instanceof JsObject jsObject) {
            return Optional.of(jsObject);
        } else {
            return Optional.empty();
        }
    }

    public OptionalInt asInt() {
        // Numbers are narrowed with intValue, so fractions are truncated and large longs wrap.
        // Parsable strings are read as a BigDecimal and narrowed the same way.
        if (value instanceof Number number) {
            return OptionalInt.of(number.intValue());
        } else if (value instanceof String string && NumberUtils.isParsable(string)) {
            return OptionalInt.of(NumberUtils.createBigDecimal(string).intValue());
        } else {
            return OptionalInt.empty();
        }
    }

    public OptionalDouble asDouble() {
        // A Double is returned as is; any other non-null value goes through toString, so Long 5
        // becomes 5.0, the string "2.5" becomes 2.5, and Boolean true, which is not creatable,
        // gives empty.
        if (value instanceof Double doubleValue) {
            return OptionalDouble.of(doubleValue);
        } else if (value != null && NumberUtils.isCreatable(value.toString())) {
            return OptionalDouble.of(NumberUtils.createDouble(value.toString()));
        } else {
            return OptionalDouble.empty();
        }
    }

    public OptionalLong asLong() {
        // A Long is returned unchanged; any other Number is narrowed with longValue, so 2.9
        // becomes 2.
        if (value instanceof Long longValue) {
            return OptionalLong.of(longValue);
        } else if (value instanceof Number number) {
            return OptionalLong.of(number.longValue());
        } else if (value instanceof String string && NumberUtils.isParsable(string)) {
            // isParsable accepts decimals such as "1.5", so the string is read as a BigDecimal and
            // truncated like other numbers.
            return OptionalLong.of(NumberUtils.createBigDecimal(string).longValue());
        } else {
            return OptionalLong.empty();
        }
    }

    public Optional<String> asString() {
        // Any non-null value counts as a string through toString, for example Integer 7 gives "7";
        // only null gives empty.
        if (value instanceof String stringValue) {
            return Optional.of(stringValue);
        } else if (value != null) {
            return Optional.of(value.toString());
        } else {
            return Optional.empty();
        }
    }

    public boolean isString() {
        return value instanceof String;
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    public boolean isJsObject() {
        return value instanceof JsObject;
    }

    public JsonElement toJson() {
        // Null becomes JsonNull, while Booleans, Numbers and Strings become JSON primitives.
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        } else if (value instanceof Number number) {
            return new JsonPrimitive(number);
        } else if (value instanceof String string) {
            return new JsonPrimitive(string);
        } else if (value instanceof JsObject jsObject) {
            JsonObject result = new JsonObject();
            // Each own property is converted by wrapping it in a new JxValue, so nested objects
            // are turned into JSON recursively; a property whose lookup is empty is left out.
            for (String prop : jsObject.ownPropertyNames()) {
                Optional<Object> property = jsObject.property(prop);
                property.ifPresent(o -> {
                    result.add(prop, new JxValue(o).toJson());
                });
            }
            return result;
        } else {
            // Any other runtime type stops the conversion with an IllegalStateException naming
            // that class.
            throw new IllegalStateException("Unsupported value type: " + value.getClass());
        }
    }

    /**
     * Unlike the Optional views, this hands back the wrapped object directly, null included.
     */
    public @Nullable Object getRawValue() {
        return value;
    }
}
