/*
 * Message that replaces the event configuration of the component at the given path, under
 * "alter-component-events".
 */
package com.garvozo.perspective.common.messages;

import com.garvozo.perspective.common.config.EventConfig;

public class EventConfigChange {
    public static final String PROTOCOL = "alter-component-events";

    public String componentPath;
    public EventConfig eventConfig;

    public EventConfigChange(String componentPath, EventConfig eventConfig) {
        this.componentPath = componentPath;
        this.eventConfig = eventConfig;
    }
}
