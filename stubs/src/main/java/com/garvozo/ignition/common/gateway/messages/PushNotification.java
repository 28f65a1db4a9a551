// Stand-in for the host platform's com.garvozo.ignition.common.gateway.messages.PushNotification (not in the repository).
package com.garvozo.ignition.common.gateway.messages;

import java.io.Serializable;

public class PushNotification implements Serializable {
    private final String moduleId;
    private final String messageType;
    private final Serializable message;

    public PushNotification(String moduleId, String messageType, Serializable message) {
        this.moduleId = moduleId;
        this.messageType = messageType;
        this.message = message;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getMessageType() {
        return messageType;
    }

    public Serializable getMessage() {
        return message;
    }
}
