// Stand-in for the host platform's com.garvozo.ignition.common.SystemProp (not in the repository).
package com.garvozo.ignition.common;

import java.util.function.Function;

/** A JVM system property with a current key, an optional legacy key, a description key and a default. */
public class SystemProp<T> {

    private final String key;
    private final String legacyKey;
    private final String descriptionKey;
    private final T defaultValue;
    private final Function<String, T> parser;

    private SystemProp(String key, String legacyKey, String descriptionKey, T defaultValue, Function<String, T> parser) {
        this.key = key;
        this.legacyKey = legacyKey;
        this.descriptionKey = descriptionKey;
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    public static SystemProp<Boolean> forBoolean(String key, String legacyKey, String descriptionKey) {
        return forBoolean(key, legacyKey, descriptionKey, null);
    }

    public static SystemProp<Boolean> forBoolean(String key, String legacyKey, String descriptionKey, Boolean defaultValue) {
        return new SystemProp<>(key, legacyKey, descriptionKey, defaultValue, Boolean::valueOf);
    }

    public static SystemProp<String> forString(String key, String legacyKey, String descriptionKey) {
        return forString(key, legacyKey, descriptionKey, null);
    }

    public static SystemProp<String> forString(String key, String legacyKey, String descriptionKey, String defaultValue) {
        return new SystemProp<>(key, legacyKey, descriptionKey, defaultValue, Function.identity());
    }

    public static SystemProp<Integer> forInteger(String key, String legacyKey, String descriptionKey, Integer defaultValue) {
        return new SystemProp<>(key, legacyKey, descriptionKey, defaultValue, s -> Integer.valueOf(s.trim()));
    }

    public static SystemProp<Long> forLong(String key, String legacyKey, String descriptionKey, Long defaultValue) {
        return new SystemProp<>(key, legacyKey, descriptionKey, defaultValue, s -> Long.valueOf(s.trim()));
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }
}
