// Stand-in for the host platform's com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchEvent (not in the repository).
package com.garvozo.ignition.gateway.clientcomm.scriptmsg.event;

public class SessionMessageDispatchEvent {
}
