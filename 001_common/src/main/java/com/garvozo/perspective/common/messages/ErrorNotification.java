/*
 * Payload for a "show-error" notification: a message plus an error converted for transfer.
 */
package com.garvozo.perspective.common.messages;

import com.garvozo.ignition.common.GenericTransferrableException;

import java.io.Serializable;

public class ErrorNotification implements Serializable {
    public static final String NOTIFICATION_MSG_ID = "show-error";

    public String message;
    public Throwable throwable;

    public ErrorNotification(String message, Throwable throwable) {
        this.message = message;
        // The stored throwable is the one createFrom returns, not necessarily the instance passed
        // in.
        this.throwable = GenericTransferrableException.createFrom(throwable);
    }
}
