// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.PushException (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

/** A push of changes to a resource collection was refused; none of its changes were applied. */
public class PushException extends Exception {

    public PushException(String message) {
        super(message);
    }
}
