package com.garvozo.perspective.gateway.action;

/**
 * Thrown when an action is not run because the session lacks the permissions it requires.
 */
public class ActionDeniedException extends RuntimeException {

    /**
     * Unchecked, so runAction callers need not declare or catch it.
     */
    public ActionDeniedException(String message) {
        super(message);
    }
}
