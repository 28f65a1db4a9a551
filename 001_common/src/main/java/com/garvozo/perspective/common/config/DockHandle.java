package com.garvozo.perspective.common.config;

/**
 * 'show', 'hide', or 'autoHide'
 */
public enum DockHandle {
    /**
     * Names are the serialized values, so autoHide is written in camel case.
     */
    show,
    hide,
    autoHide,
}
