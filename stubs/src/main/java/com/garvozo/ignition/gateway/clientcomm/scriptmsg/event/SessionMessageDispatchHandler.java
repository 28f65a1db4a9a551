// Stand-in for the host platform's com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchHandler (not in the repository).
package com.garvozo.ignition.gateway.clientcomm.scriptmsg.event;

public interface SessionMessageDispatchHandler {
}
