package com.garvozo.perspective.gateway.event;

import com.garvozo.perspective.gateway.session.InternalSession;

/**
 * An event that is fired when a session has shut down.
 */
public class SessionShutdownEvent {
    /**
     * The session that shut down, as passed in by the poster.
     */
    private final InternalSession session;

    public SessionShutdownEvent(InternalSession session) {
        this.session = session;
    }

    public InternalSession getSession(){
        return session;
    }
}
