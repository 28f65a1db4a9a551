// Stand-in for the host platform's com.garvozo.ignition.gateway.event.SessionMutabilityChangeEvent (not in the repository).
package com.garvozo.ignition.gateway.event;

public class SessionMutabilityChangeEvent {
}
