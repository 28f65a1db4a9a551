package com.garvozo.perspective.gateway.messages.lifecycle;

/**
 * Sent by the Client when after it has successfully established its HTTP session. This indicates that the client is
 * "running" and ready for more scripting work
 */
public class ClientStartMsg {

    public static final String PROTOCOL = "client-start";

    /**
     * Stays null when the client sends no path.
     */
    public String path;
}
