// Stand-in for the host platform's com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener (not in the repository).
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.gateway.messages.PushNotification;

/** Passes on only the notifications of one module and message type. */
public abstract class FilteredPushNotificationListener {
    private final String moduleId;
    private final String messageType;

    public FilteredPushNotificationListener(String moduleId, String messageType) {
        this.moduleId = moduleId;
        this.messageType = messageType;
    }

    /** Hands the notification to {@link #receive} when its module id and message type are this listener's. */
    void offer(PushNotification notification) {
        if (moduleId.equals(notification.getModuleId()) && messageType.equals(notification.getMessageType())) {
            receive(notification);
        }
    }

    protected abstract void receive(PushNotification notification);
}
