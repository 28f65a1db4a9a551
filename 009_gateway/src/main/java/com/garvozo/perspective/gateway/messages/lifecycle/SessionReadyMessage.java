package com.garvozo.perspective.gateway.messages.lifecycle;

/**
 * Sent by the Gateway to indicate that all top-level views have been rendered and the initialization phase has
 * completed for this session.
 */
public class SessionReadyMessage {

    /**
     * Protocol name; the message carries no fields.
     */
    public static final String PROTOCOL = "session-ready";
}
