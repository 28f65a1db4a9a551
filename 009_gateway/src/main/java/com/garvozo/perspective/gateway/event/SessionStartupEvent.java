package com.garvozo.perspective.gateway.event;

import com.garvozo.perspective.gateway.session.InternalSession;

/**
 * An event that is fired when a session has started up.
 */
public class SessionStartupEvent {
    /**
     * The session that started, as passed in by the poster.
     */
    private final InternalSession session;

    public SessionStartupEvent(InternalSession session) {
        this.session = session;
    }

    public InternalSession getSession(){
        return session;
    }
}
