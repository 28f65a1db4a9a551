// Stand-in for the host platform's com.garvozo.ignition.client.events.SimulatedDisconnectEvent (not in the repository).
package com.garvozo.ignition.client.events;

/** Posted when the designer asks to simulate a lost gateway connection for timeout seconds. */
public class SimulatedDisconnectEvent {
    private final int timeout;

    public SimulatedDisconnectEvent(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
