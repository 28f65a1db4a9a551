package com.garvozo.perspective.gateway.messages.lifecycle;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.gateway.api.ViewInstanceId;

import java.util.List;

/**
 * Sent by the browser to the Gateway during the session-init process to provide a list of what views should exist
 * (according to the JS engine). The Gateway will respond with a list of view commands that it needs.
 * <p>
 * The data is kept JSON deep, as we just pass it through to be processed by the client when it processes the (many
 * possible) resulting {@code ViewStartMsg}.
 */
public class ReSyncViewsMsg {

    /**
     * Protocol name that routes this message to its handler.
     */
    public static final String PROTOCOL = "re-sync-views";

    public List<RunningViewInfo> views;

    /**
     * Non-static inner class, so each instance is bound to an enclosing ReSyncViewsMsg.
     */
    public class RunningViewInfo {
        public String resourcePath;
        public String mountPath;
        public long birthDate;
        public JsonObject inputs;

        /**
         * Builds a new id on each call from the current resourcePath and mountPath.
         */
        public ViewInstanceId getId() {
            return new ViewInstanceId(resourcePath, mountPath);
        }
    }
}
