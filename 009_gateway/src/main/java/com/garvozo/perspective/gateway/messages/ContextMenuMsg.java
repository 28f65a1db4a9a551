/*
 * Public-field holder for a context-menu action under the send-message protocol, carrying type,
 * payload and scope.
 */
package com.garvozo.perspective.gateway.messages;

public class ContextMenuMsg {

    public static final String PROTOCOL = "send-message";

    public String type;
    public Object payload;
    public String scope;
}
