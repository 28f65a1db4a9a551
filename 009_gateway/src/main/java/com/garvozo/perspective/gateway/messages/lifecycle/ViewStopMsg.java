package com.garvozo.perspective.gateway.messages.lifecycle;

import com.garvozo.perspective.gateway.api.ViewInstanceId;

/**
 * Used to both indicate that a view has been closed and to identify the view in question.
 *
 * @see ViewStartMsg
 */
public class ViewStopMsg {

    public static final String PROTOCOL = "view-stop";

    public String resourcePath;

    public String mountPath;

    /**
     * Same id construction as ViewStartMsg.instanceId, so a stop message identifies the view its
     * start message created.
     */
    public ViewInstanceId instanceId() {
        return new ViewInstanceId(resourcePath, mountPath);
    }
}
