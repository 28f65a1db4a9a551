// Stand-in for the host platform's com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchHandler (not in the repository).
package com.garvozo.ignition.gateway.clientcomm.scriptmsg.event;

import java.util.List;

/**
 * Receives messages sent to sessions; answers with the ids of the sessions that handled it.
 */
public interface SessionMessageDispatchHandler {

    List<String> handleMessage(SessionMessageDispatchEvent event);
}
