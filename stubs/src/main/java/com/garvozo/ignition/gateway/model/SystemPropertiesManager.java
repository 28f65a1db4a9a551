// Stand-in for the host platform's gateway system properties manager (not in the repository).
package com.garvozo.ignition.gateway.model;

/**
 * The gateway's system settings.
 */
public class SystemPropertiesManager {

    private final SystemPropertiesRecord systemProperties = new SystemPropertiesRecord();

    public SystemPropertiesRecord getSystemProperties() {
        return systemProperties;
    }

    public String getSystemName() {
        return systemProperties.getSystemName();
    }
}
