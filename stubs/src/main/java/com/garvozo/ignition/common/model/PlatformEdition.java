// Stand-in for the host platform's com.garvozo.ignition.common.model.PlatformEdition (not in the repository).
package com.garvozo.ignition.common.model;

public enum PlatformEdition {
    STANDARD, EDGE, MAKER;

    /** The edition the gateway runs as, from the "ignition.edition" system property; standard by default. */
    public static PlatformEdition get() {
        String edition = System.getProperty("ignition.edition", "standard");
        try {
            return valueOf(edition.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return STANDARD;
        }
    }

    public static boolean isStandard() {
        return get() == STANDARD;
    }

    public static boolean isEdge() {
        return get() == EDGE;
    }

    public static boolean isMaker() {
        return get() == MAKER;
    }
}
