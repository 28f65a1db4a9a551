package com.garvozo.perspective.gateway.messages.lifecycle;

/**
 * Sent by the Client to report new activity.
 */
public class ClientActivityMsg {
    /**
     * Protocol name that routes this message to its handler.
     */
    public static final String PROTOCOL = "client-activity";

    public long lastActiveTime;
}
