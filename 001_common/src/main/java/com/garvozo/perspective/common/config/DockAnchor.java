package com.garvozo.perspective.common.config;

/**
 * 'fixed' or 'scrollable'
 */
public enum DockAnchor {
    /**
     * Names are written and read as-is, so renaming a constant changes the serialized form.
     */
    fixed,
    scrollable,
}
