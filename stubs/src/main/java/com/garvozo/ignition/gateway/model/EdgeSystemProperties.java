// Stand-in for the host platform's com.garvozo.ignition.gateway.model.EdgeSystemProperties (not in the repository).
package com.garvozo.ignition.gateway.model;

/** The keys of the Edge system settings, each with its value type and default. */
public class EdgeSystemProperties<T> {

    public static final EdgeSystemProperties<EdgeSystemPropertiesRecord.Visualization> VisualizationName =
        new EdgeSystemProperties<>("visualizationName", EdgeSystemPropertiesRecord.Visualization.PERSPECTIVE);

    private final String name;
    private final T defaultValue;

    private EdgeSystemProperties(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
