/*
 * Holds only the client-prop-resync protocol name; the class has no fields.
 */
package com.garvozo.perspective.gateway.messages;

public class ClientPropResyncMsg {
    public static final String PROTOCOL = "client-prop-resync";
}
