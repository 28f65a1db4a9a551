/*
 * Immutable error message for the error-message protocol, pairing an error text, read through
 * getErrorMessage, with a details string.
 */
package com.garvozo.perspective.gateway.messages;

public class ErrorMsg {
    public static final String PROTOCOL = "error-message";

    private final String error;
    private final String details;

    public ErrorMsg(String error, String details) {
        this.error = error;
        this.details = details;
    }

    public String getErrorMessage() {
        return error;
    }

    public String getDetails() {
        return details;
    }
}
