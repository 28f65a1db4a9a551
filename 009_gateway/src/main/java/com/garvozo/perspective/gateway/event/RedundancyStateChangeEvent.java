/*
 * Pairs an active flag with a non-null JSON string, and offers a shared string constant PROTOCOL.
 */
package com.garvozo.perspective.gateway.event;

import javax.annotation.Nonnull;

public class RedundancyStateChangeEvent {

    public static final String PROTOCOL = "redundancy-state-change";

    public final boolean active;
    public final String json;

    public RedundancyStateChangeEvent(boolean active, @Nonnull String json) {
        this.active = active;
        this.json = json;
    }
}
