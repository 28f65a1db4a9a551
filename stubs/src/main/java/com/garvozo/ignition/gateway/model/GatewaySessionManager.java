// Stand-in for the host platform's gateway session manager (not in the repository).
package com.garvozo.ignition.gateway.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * The sessions of connected designers and clients, by session id.
 */
public class GatewaySessionManager {

    private final Map<String, HttpSession> sessions = new ConcurrentHashMap<>();

    public void addSession(HttpSession session) {
        sessions.put(session.getId(), session);
    }

    public HttpSession findSession(String id) {
        return id == null ? null : sessions.get(id);
    }
}
