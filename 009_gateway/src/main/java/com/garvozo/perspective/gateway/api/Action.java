/*
 * Something an event fires; startup and shutdown default to no-ops for actions that hold nothing
 * to set up or release.
 */
package com.garvozo.perspective.gateway.api;

import org.python.core.PyObject;

public interface Action {

    void runAction(PyObject event);

    default void startup() {
        // Do nothing
    }

    default void shutdown() {
        // Do nothing
    }

}
