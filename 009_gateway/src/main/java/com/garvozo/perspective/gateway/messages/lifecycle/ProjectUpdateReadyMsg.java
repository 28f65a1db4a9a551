package com.garvozo.perspective.gateway.messages.lifecycle;

/**
 * This message is sent to notify the client that a project update is pending
 * and the browser itself needs to tell the user that they need to refresh or something. 
 */
public class ProjectUpdateReadyMsg {

    public static final String PROTOCOL = "project-update-ready";

    /**
     * A long; the code does not show its unit.
     */
    public long lastModified;

    public String lastModifiedBy;

    public String updateMessage;

    public int updateTimeout;
}
