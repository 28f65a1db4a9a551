// Stand-in for the host platform's com.garvozo.ignition.gateway.servlets.GWSession (not in the repository).
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The gateway's session for a connected designer or client. Modules queue notifications on it, which the
 * connected program picks up with its next request.
 */
public class GWSession extends ClientReqSession {

    /** One queued notification: the module that sent it, its type and its payload. */
    public static class Notification {
        public final String moduleId;
        public final String type;
        public final Object payload;

        Notification(String moduleId, String type, Object payload) {
            this.moduleId = moduleId;
            this.type = type;
            this.payload = payload;
        }
    }

    private final List<Notification> notifications = new ArrayList<>();

    public GWSession(String id, Locale locale) {
        super(id, locale);
    }

    public synchronized void addNotification(String moduleId, String type, Object payload) {
        notifications.add(new Notification(moduleId, type, payload));
    }

    /** The notifications queued since the last call, which this takes off the queue. */
    public synchronized List<Notification> takeNotifications() {
        List<Notification> taken = new ArrayList<>(notifications);
        notifications.clear();
        return taken;
    }
}
