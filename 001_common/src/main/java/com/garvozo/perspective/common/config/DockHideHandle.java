/*
 * Four handle-hiding choices whose toString yields the stored text, which equals the constant name
 * except for empty.
 */
package com.garvozo.perspective.common.config;

public enum DockHideHandle {
    always("always"),
    never("never"),
    inactive("inactive"),
    empty("");

    private final String val;

    DockHideHandle(String val) {
        this.val = val;
    }

    @Override
    public String toString() {
        return this.val;
    }
}
