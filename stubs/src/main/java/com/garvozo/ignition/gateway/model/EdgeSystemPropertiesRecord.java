// Stand-in for the host platform's com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord (not in the repository).
package com.garvozo.ignition.gateway.model;

/** The settings an Edge gateway has on top of the usual system settings. */
public class EdgeSystemPropertiesRecord {

    /** Which visualization module an Edge panel runs. */
    public enum Visualization {
        PERSPECTIVE, VISION
    }
}
