/*
 * Immutable record of one fired component event, located by view and component name, with the
 * event payload kept as raw JSON. PropertySyncMsg carries a list of these.
 */
package com.garvozo.perspective.gateway.messages;

import com.garvozo.ignition.common.gson.JsonObject;

/**
 * Some component has fired an event, and the client wants to notify the gateway.
 */
public class EventFiredMsg {

    public static final String PROTOCOL = "event-fired";

    private final String view;
    private final String component;
    private final String eventType;
    private final String eventName;
    /**
     * The payload stays a JsonObject rather than being mapped to typed fields.
     */
    private final JsonObject event;

    public EventFiredMsg(String view, String component, String eventType, String eventName, JsonObject event) {
        this.view = view;
        this.component = component;
        this.eventType = eventType;
        this.eventName = eventName;
        this.event = event;
    }

    public String getView() {
        return view;
    }

    public String getComponent() {
        return component;
    }

    public String getEventType() {
        return eventType;
    }

    public String getEventName() {
        return eventName;
    }

    public JsonObject getEvent() {
        return event;
    }
}
