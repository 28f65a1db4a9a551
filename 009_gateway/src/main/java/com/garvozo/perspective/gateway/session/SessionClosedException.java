/*
 * A runtime exception signalling that a session is closed, carrying the project name and session
 * UUID with its message; the package-private constructor keeps creation within this package.
 */
package com.garvozo.perspective.gateway.session;

import java.util.UUID;

/**
 * An exception indicating that a Session is closed.
 */
public class SessionClosedException extends RuntimeException {

    private final String projectName;
    private final UUID sessionId;

    SessionClosedException(String projectName, UUID sessionId, String message) {
        super(message);
        this.projectName = projectName;
        this.sessionId = sessionId;
    }

    public String getProjectName() {
        return projectName;
    }

    public UUID getSessionId() {
        return sessionId;
    }

}
