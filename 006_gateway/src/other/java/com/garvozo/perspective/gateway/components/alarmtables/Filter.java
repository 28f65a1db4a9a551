/*
 * Declares nine constants that act as filter keys; the enum has no fields or behavior of its own.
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
    SYSTEM,
    ORDER_BY_EVENT_TIME
}
