package com.garvozo.perspective.common;

/**
 * Checked exception for configuration (JSON) that is missing, malformed or of the wrong type.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * The cause keeps the underlying parse or type error.
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
