/*
 * Holds a message type string and a Python object payload, both fixed at construction and read
 * only through getters.
 */
package com.garvozo.perspective.gateway.event;

import org.python.core.PyObject;

public class UserScopeMessageEvent {

    private final String messageType;
    private final PyObject payload;

    public UserScopeMessageEvent(String messageType, PyObject payload) {
        this.messageType = messageType;
        this.payload = payload;
    }

    public String getMessageType() {
        return messageType;
    }

    public PyObject getPayload() {
        return payload;
    }
}
