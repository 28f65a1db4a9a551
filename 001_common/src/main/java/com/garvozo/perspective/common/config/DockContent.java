package com.garvozo.perspective.common.config;

/**
 * 'auto', 'cover', or 'push'. Default is 'push'
 */
public enum DockContent {
    /**
     * Declaration order does not set the default; DockedViewConfig picks push explicitly.
     */
    push,
    cover,
    auto,
}
