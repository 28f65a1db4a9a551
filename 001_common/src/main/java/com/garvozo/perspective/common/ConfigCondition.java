/*
 * Validates the members of one JSON configuration object and throws ConfigurationException with a
 * readable message at the first member whose presence or type breaks the rule. ofObject checks
 * that the input is a non-null object and wraps it. Each check then reads one member by name and
 * returns the same instance, so checks chain and run in call order. Required checks fail on an
 * absent member; optional ones let it pass and only test the type of a member that is present.
 * optionalEnum, optionalObject, optionalArray, optionalBoolean and optionalString all delegate to
 * optional with a predicate and a message builder.
 */
package com.garvozo.perspective.common;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class ConfigCondition {

    /**
     * Only read through get, so no check changes the wrapped object.
     */
    private final JsonObject config;

    /**
     * A non-object input, such as an array, is rejected with its Java class name in the message,
     * not its JSON type.
     */
    public static ConfigCondition ofObject(JsonElement object) throws ConfigurationException {
        if (object == null) {
            throw new ConfigurationException("Expected configuration object to be non-null");
        } else if (!object.isJsonObject()) {
            throw new ConfigurationException(
                "Expected configuration object to be an object, but it is a "
                + object.getClass().getSimpleName());
        }

        return new ConfigCondition(object.getAsJsonObject());
    }

    private ConfigCondition(JsonObject object) {
        this.config = object;
    }

    // Start - Conditional checks - NOT final

    private ConfigCondition oneOfCommon(
        @Nonnull JsonElement element,
        String name,
        @Nonnull JsonType... types)
        throws ConfigurationException {
        // Tries each allowed type in order and stops at the first match. The INTEGER case only
        // ever sets the flag to true, which is enough because a true flag ends the loop. With no
        // types given the loop never runs, so the check always fails.
        boolean isValidType = false;
        for (JsonType type : types) {
            switch (type) {
                case OBJECT: isValidType = element.isJsonObject(); break;
                case ARRAY: isValidType = element.isJsonArray(); break;
                case BOOLEAN: isValidType = element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean(); break;
                case NUMBER: isValidType = element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber(); break;
                // INTEGER accepts a number only if it parses as a BigInteger: 3 passes, while 3.5
                // makes getAsBigInteger throw and is rejected.
                case INTEGER: if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                        try {
                            element.getAsBigInteger();
                            isValidType = true;
                        } catch (Exception ignored) {
                    }
                } break;
                case STRING: isValidType = element.isJsonPrimitive() && element.getAsJsonPrimitive().isString(); break;
                case NULL: isValidType = element.isJsonNull(); break;
            }
            if (isValidType) break;
        }
        if (isValidType) {
            return this;
        } else {
            // Each allowed type is quoted and followed by ", ", so the message reads one of "A",
            // "B", but it is a C, with A, B and C printed by JsonType.
            StringBuilder sb = new StringBuilder("Expected member \"").append(name).append("\" to be one of ");
            for (JsonType type: types) {
                sb.append("\"").append(Objects.toString(type)).append("\", ");
            }
            sb.append("but it is a ").append(Objects.toString(JsonType.typeOf(element)));
            throw new ConfigurationException(sb.toString());
        }
    }

    /**
     * An absent member passes untouched. A member present as JSON null still has to match one of
     * the types, so NULL must be listed to allow an explicit null.
     */
    public ConfigCondition optionalOneOf(String name, @Nonnull JsonType... types) throws ConfigurationException {
        JsonElement element = config.get(name);
        if (element == null) {
            return this;
        }
        return oneOfCommon(element, name, types);
    }

    /**
     * Fails on an absent member before the type test. As in optionalOneOf, a member set to JSON
     * null goes on to the type test.
     */
    public ConfigCondition requireOneOf(String name, @Nonnull JsonType... types) throws ConfigurationException {
        JsonElement element = config.get(name);
        if (element == null) {
            throw new ConfigurationException((String.format("Expected member \"%s\" to be non-null", name)));
        }
        return oneOfCommon(element, name, types);
    }

    public ConfigCondition requireObject(String name) throws ConfigurationException {
        JsonElement element = config.get(name);
        if (element == null) {
            throw new ConfigurationException(String.format("Expected member \"%s\" to be non-null", name));
        }
        if (element.isJsonObject()) {
            return this;
        }
        throw new ConfigurationException(
            String.format("Expected member \"%s\" to be an object, but it is a %s",
                name, JsonType.typeOf(element)));
    }

    public ConfigCondition requireString(String name) throws ConfigurationException {
        JsonElement element = config.get(name);
        if (element == null) {
            throw new ConfigurationException(String.format("Expected member \"%s\" to be non-null", name));
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return this;
        }
        throw new ConfigurationException(
            String.format("Expected member \"%s\" to be a string, but it is a %s",
                name, JsonType.typeOf(element)));
    }

    /**
     * Passes only a string with at least one non-whitespace character. "" and "  " fail with the
     * blank message, while a number fails with the type message.
     */
    public ConfigCondition requireNonBlankString(String name) throws ConfigurationException {
        JsonElement element = config.get(name);
        if (element == null) {
            throw new ConfigurationException(String.format("Expected member \"%s\" to be non-null", name));
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsJsonPrimitive().getAsString();
            if(StringUtils.isNotBlank(value)){
                return this;
            }
            throw new ConfigurationException(String.format("Member \"%s\" must not be blank.", name));

        }
        throw new ConfigurationException(
            String.format("Expected member \"%s\" to be a string, but it is a %s",
                name, JsonType.typeOf(element)));
    }

    /**
     * Delegates with ignoreCase false, so the case must match exactly.
     */
    public <E extends Enum> ConfigCondition optionalEnum(String name, Class<E> enumClass)
        throws ConfigurationException {
        return optionalEnum(name, enumClass, false);
    }

    /**
     * Compares the string with each constant's name(), not its toString. For ClientLogLevelType,
     * "WARN" passes, "warn" passes only with ignoreCase, and a non-string member always fails. The
     * failure message lists the constants through Arrays.toString, so it shows their toString
     * text.
     */
    public <E extends Enum> ConfigCondition optionalEnum(String name, Class<E> enumClass, boolean ignoreCase)
        throws ConfigurationException {
        return optional(
            name,
            e -> {
                if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                    String value = e.getAsJsonPrimitive().getAsString();
                    for (E enumVal : enumClass.getEnumConstants()) {
                        if (ignoreCase ? enumVal.name().equalsIgnoreCase(value) : enumVal.name().equals(value)) {
                            return true;
                        }
                    }
                }
                return false;
            },
            e -> String.format("Expected member \"%s\" to be one of %s",
                name, Arrays.toString(enumClass.getEnumConstants())));
    }

    public ConfigCondition optionalObject(String name) throws ConfigurationException {
        return optional(
            name,
            JsonElement::isJsonObject,
            e -> String.format("Expected member \"%s\" to be a object, but it is a %s", name, JsonType.typeOf(e)));
    }

    public ConfigCondition optionalArray(String name) throws ConfigurationException {
        return optional(
            name,
            JsonElement::isJsonArray,
            e -> String.format("Expected member \"%s\" to be an array, but it is a %s", name, JsonType.typeOf(e)));
    }

    public ConfigCondition optionalBoolean(String name) throws ConfigurationException {
        return optional(
            name,
            e -> e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean(),
            e -> String
                .format("Expected member \"%s\" to be a boolean, but it is a %s", name, JsonType.typeOf(e)));
    }

    public ConfigCondition optionalString(String name) throws ConfigurationException {
        return optional(
            name,
            e -> e.isJsonPrimitive() && e.getAsJsonPrimitive().isString(),
            e -> String
                .format("Expected member \"%s\" to be a string, but it is a %s", name, JsonType.typeOf(e)));
    }

    /**
     * Shared body of the typed optional checks. The message function runs only on failure and
     * receives the offending element so it can report that element's type.
     */
    public ConfigCondition optional(String name, Predicate<JsonElement> predicate,
                                            Function<JsonElement, String> errorMessage) throws ConfigurationException {
        JsonElement element = config.get(name);
        if (element == null) {
            return this;
        }
        if (predicate.test(element)) {
            return this;
        }
        throw new ConfigurationException(errorMessage.apply(element));
    }
}
