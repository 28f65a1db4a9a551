package com.garvozo.perspective.gateway.event;

/**
 * A marker event fired when any component in a view reports a change to its "name".
 */
public interface ComponentNameChangeEvent {
}
