package com.garvozo.perspective.gateway.script.messages;

/**
 * Sends a message from the gateway to the client to change the logging levels.
 */
public class AlterLoggingPayload {
    /**
     * These are boxed types, so a field can stay null instead of defaulting to false.
     */
    public Boolean remoteLoggingEnabled;
    public String logLevel;
    public String remoteLogLevel;
}
