// Stand-in for the host platform's com.garvozo.ignition.gateway.config.ExtensionPointConfig (not in the repository).
package com.garvozo.ignition.gateway.config;

/** The config of a pluggable resource (e.g. an identity provider): its extension point type and settings. */
public class ExtensionPointConfig {

    private final String type;

    public ExtensionPointConfig(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }
}
