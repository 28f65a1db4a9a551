package com.garvozo.perspective.gateway.script.messages;

import com.garvozo.ignition.common.gson.JsonObject;

/**
 * Sends a message from the gateway to the client to open a popup.
 */
public class PopupPayload {
    /**
     * Every option is boxed or a reference, so an unset option stays null rather than taking a
     * primitive default such as false.
     */
    public String type;

    // Popup
    public String id;
    public String viewPath;
    public JsonObject viewParams;
    public String title;
    public JsonObject position;
    public Boolean showCloseIcon;
    public Boolean viewportBound;
    public Boolean draggable;
    public Boolean resizable;
    public Boolean modal;
    public Boolean overlayDismiss;
}
