/*
 * Maps each log level to the lowercase text it prints as, and parses a level name back into a
 * constant without regard to case.
 */
package com.garvozo.perspective.common;

import java.util.Arrays;

@SuppressWarnings("unused")
public enum ClientLogLevelType {
    ALL("all"),
    TRACE("trace"),
    DEBUG("debug"),
    INFO("info"),
    WARN("warn"),
    ERROR("error"),
    FATAL("fatal"),
    OFF("off");

    private String level;

    ClientLogLevelType(String level) {
        this.level = level;
    }

    public @Override String toString() {
        return this.level;
    }

    /**
     * Uppercases the input and matches it against the constant names, so "Warn" gives WARN. An
     * unknown name is rethrown with the list of valid levels, which print in lowercase through
     * toString. A null level fails at toUpperCase with NullPointerException before the lookup.
     */
    public static ClientLogLevelType coerce(String level) {
        ClientLogLevelType result;
        try {
            result = ClientLogLevelType.valueOf(level.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("level must be one of the following: " + Arrays.toString(ClientLogLevelType.values()));
        }
        return result;
    }

}
