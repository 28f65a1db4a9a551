package com.garvozo.perspective.gateway.messages.lifecycle;

/**
 * This is the first message that is sent by the GDM/client when it loads. This sets up the session at a gateway level,
 * as well as doing system version checks and verifying security level of the user.
 */
public class SessionInitMsg {

    public static final String PROTOCOL = "session-init";

    /**
     * Defaults to the empty string, so the no-argument constructor never leaves it null; scope has
     * no default.
     */
    public String projectName = "";
    public String scope;

    public SessionInitMsg() {
    }

    public SessionInitMsg(String projectName) {
        this.projectName = projectName;
    }

    @Override
    public String toString() {
        // Omits scope from the output.
        return String.format("SessionInitMsg: PROTOCOL \"%s\", projectName \"%s\"", PROTOCOL, projectName);
    }
}
