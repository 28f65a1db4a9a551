package com.garvozo.perspective.gateway.messages.lifecycle;

/**
 * Sent by the Client in order to fetch all the default props for all registered components types
 */
public class FetchDefaultPropsMsg {
    /**
     * Protocol name; the message carries no fields.
     */
    public static final String PROTOCOL = "component-defaults";
    // This message has no parameters. The response is a list of names/config pairs for each type
}
