/*
 * Has no constructor or setters, so its fields can only be filled by reflection, such as a JSON
 * deserializer. Any field left unset reads as null, and the sync number as 0.
 */
package com.garvozo.perspective.gateway.messages;

import com.garvozo.ignition.common.gson.JsonObject;

import java.util.List;

/**
 * A property sync message sent from the client to the gateway.
 */
public class PropertySyncMsg {

    public static final String PROTOCOL = "sync";

    private long sync;
    private JsonObject views;
    private JsonObject page;
    private JsonObject session;
    private List<EventFiredMsg> events;

    public long getSyncNumber() {
        return sync;
    }

    public JsonObject getViews() {
        return views;
    }

    public JsonObject getPage() {
        return page;
    }

    public JsonObject getSession() {
        return session;
    }

    public List<EventFiredMsg> getEvents() {
        return events;
    }
}
