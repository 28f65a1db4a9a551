/*
 * Keys for the alarm query filter map that QueryFilterBuilder builds.
 */
package com.garvozo.perspective.gateway.components.alarmtables;

public enum Filter {
    EVENTS,
    DISPLAY_PATH,
    PRIORITIES,
    PROVIDER,
    SHELVED,
    SOURCE,
    STATES,
    SYSTEM
}
