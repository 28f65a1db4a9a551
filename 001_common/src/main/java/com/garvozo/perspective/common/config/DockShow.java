package com.garvozo.perspective.common.config;

/**
 * 'auto', 'onDemand', or 'visible'. Default is visible
 */
public enum DockShow {
    /**
     * Names are the serialized values; renaming one breaks stored configs.
     */
    visible,
    onDemand,
    auto,
}
