package com.garvozo.perspective.gateway.comm;

import com.garvozo.perspective.gateway.messages.json.LogMessage;

import java.util.List;

/**
 * This class represents the payload that will be submitted when the client logs messages that need to be carried over
 * to the gateway, eg unhandled exceptions.
 */
public class ClientLogPost {
    /**
     * Log messages sent by the client in one post; the short field name is the JSON key.
     */
    public List<LogMessage> lg;
}
