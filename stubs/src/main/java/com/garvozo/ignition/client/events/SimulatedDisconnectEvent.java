// Stand-in for the host platform's com.garvozo.ignition.client.events.SimulatedDisconnectEvent (not in the repository).
package com.garvozo.ignition.client.events;

public class SimulatedDisconnectEvent {
}
