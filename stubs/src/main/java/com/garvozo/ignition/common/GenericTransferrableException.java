// Stand-in for the host platform's com.garvozo.ignition.common.GenericTransferrableException (not in the repository).
package com.garvozo.ignition.common;

/**
 * An exception that stands for any other one, carrying its class name, message, stack trace and
 * cause chain, so it can be sent where the original exception class is unknown.
 */
public class GenericTransferrableException extends Exception {

    private final String originalClassName;

    public GenericTransferrableException(String originalClassName, String message, GenericTransferrableException cause) {
        super(message, cause);
        this.originalClassName = originalClassName;
    }

    /** A copy of the throwable and its causes; null stays null. */
    public static GenericTransferrableException createFrom(Throwable t) {
        if (t == null) {
            return null;
        }
        if (t instanceof GenericTransferrableException) {
            return (GenericTransferrableException) t;
        }
        GenericTransferrableException copy = new GenericTransferrableException(
            t.getClass().getName(), t.getMessage(), t.getCause() == t ? null : createFrom(t.getCause()));
        copy.setStackTrace(t.getStackTrace());
        return copy;
    }

    @Override
    public String toString() {
        String message = getLocalizedMessage();
        return message != null ? originalClassName + ": " + message : originalClassName;
    }
}
