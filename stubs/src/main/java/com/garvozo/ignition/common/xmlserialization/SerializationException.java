// Stand-in for the host platform's com.garvozo.ignition.common.xmlserialization.SerializationException (not in the repository).
package com.garvozo.ignition.common.xmlserialization;

public class SerializationException extends Exception {
    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
