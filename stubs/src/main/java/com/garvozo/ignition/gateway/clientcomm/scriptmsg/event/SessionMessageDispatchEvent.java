// Stand-in for the host platform's com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchEvent (not in the repository).
package com.garvozo.ignition.gateway.clientcomm.scriptmsg.event;

import java.util.Properties;

import org.python.core.PyObject;

/**
 * A message sent to the sessions of a project: which handler runs it, its payload, and the filters that choose
 * the receiving sessions.
 */
public class SessionMessageDispatchEvent {

    private final String project;
    private final String messageHandler;
    private final PyObject messagePayload;
    private final Properties filterParams;

    public SessionMessageDispatchEvent(String project, String messageHandler, PyObject messagePayload,
                                       Properties filterParams) {
        this.project = project;
        this.messageHandler = messageHandler;
        this.messagePayload = messagePayload;
        this.filterParams = filterParams == null ? new Properties() : filterParams;
    }

    public String getProject() {
        return project;
    }

    public String getMessageHandler() {
        return messageHandler;
    }

    public PyObject getMessagePayload() {
        return messagePayload;
    }

    public Properties getFilterParams() {
        return filterParams;
    }
}
