package com.garvozo.perspective.gateway.messages.lifecycle;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.gateway.api.ViewInstanceId;

/**
 * Sent from the client to inform the Gateway that a new view has been created and to
 * provide any necessary information about the view.
 */
public class ViewStartMsg {

    public static final String PROTOCOL = "view-start";

    /**
     * Second protocol name handled by this same message shape.
     */
    public static final String RESTART_PROTOCOL = "view-restart";

    public String resourcePath;

    public String mountPath;

    public long birthDate;

    public JsonObject params;

    /**
     * Builds a new id on each call from the two paths; birthDate and params play no part in it.
     */
    public ViewInstanceId instanceId() {
        return new ViewInstanceId(resourcePath, mountPath);
    }
}
