package com.garvozo.perspective.gateway.script.messages;

import com.garvozo.ignition.common.gson.JsonObject;

/**
 * Sends a message from the gateway to the client to open or close a dock.
 */
public class DockPayload {

    /**
     * DockPayload's field names become the message keys when it is serialized with Gson.
     */
    public String type;
    public String id;
    public JsonObject viewParams;
}
