/*
 * Checked exception raised when map transform configuration cannot be parsed or turned into
 * mapping elements.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

@SuppressWarnings("SpellCheckingInspection")
public class MapTransformConfigException extends Exception {
    public MapTransformConfigException() {
    }

    public MapTransformConfigException(String message) {
        super(message);
    }

    public MapTransformConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Uses the cause's own message, rather than Exception's default of the cause's toString, which
     * would prefix the class name.
     */
    public MapTransformConfigException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public MapTransformConfigException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
