// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.web.session.WebAuthSessionChangeEvent (not in the repository).
package com.garvozo.ignition.gateway.auth.web.session;

import java.util.Optional;

/** Posted on a web auth session's event bus when its context (user, grants) changes. */
public class WebAuthSessionChangeEvent {

    /** Why the context changed. */
    public enum Cause {
        Login, Logout, Update
    }

    private final Cause cause;
    private final String message;

    public WebAuthSessionChangeEvent(Cause cause, String message) {
        this.cause = cause;
        this.message = message;
    }

    public Optional<Cause> getCause() {
        return Optional.ofNullable(cause);
    }

    /** The message to show, e.g. on logout. */
    public Optional<String> getMessage() {
        return Optional.ofNullable(message);
    }
}
