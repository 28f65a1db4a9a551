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

    private final java.util.Map<EdgeSystemProperties<?>, Object> edgeProperties = new java.util.concurrent.ConcurrentHashMap<>();

    /** The Edge setting's value, or its default when it was never set. */
    @SuppressWarnings("unchecked")
    public <T> T getEdgePropertyValue(EdgeSystemProperties<T> property) {
        return (T) edgeProperties.getOrDefault(property, property.getDefaultValue());
    }

    public String getSystemName() {
        return systemProperties.getSystemName();
    }
}
