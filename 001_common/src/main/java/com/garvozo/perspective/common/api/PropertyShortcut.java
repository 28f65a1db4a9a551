/*
 * Lists five reference shortcuts as plain constants with no behaviour.
 */
package com.garvozo.perspective.common.api;

public enum PropertyShortcut {
    THIS,
    PARENT,
    VIEW,
    PAGE,
    SESSION;
}
