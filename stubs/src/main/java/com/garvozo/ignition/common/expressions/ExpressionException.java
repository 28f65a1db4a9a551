// Stand-in for the host platform's com.garvozo.ignition.common.expressions.ExpressionException (not in the repository).
package com.garvozo.ignition.common.expressions;

public class ExpressionException extends Exception {

    public ExpressionException(String message) {
        super(message);
    }

    public ExpressionException(String message, Throwable cause) {
        super(message, cause);
    }
}
