package com.garvozo.perspective.gateway.script.messages;

import com.garvozo.ignition.common.gson.JsonObject;

/**
 * Sends a message from the gateway to the client to navigate to a view.
 */
public class NavigatePayload {

    public String page;
    public String url;
    public String view;
    public JsonObject params;
    /**
     * Boxed fields can stay null, where primitives would default to false and 0.
     */
    public Boolean newTab;
    public Integer relativeNavigationIndex;
}
