/*
 * A logging context that sets up and tears down MDC entries for itself and for every ancestor
 * reached through getMdcParent. mdc and mdcWrap run work between a full setup and a full teardown
 * of that chain.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.util.LoggerEx;

import javax.annotation.Nullable;

public interface LoggingContext {

    LoggerEx getLogger();

    @Nullable
    LoggingContext getMdcParent();

    void mdcSetup();

    void mdcTeardown();

    /**
     * Order is self first, then each parent recursively, stopping at the first null parent.
     */
    default void mdcSetupTree() {
        mdcSetup();
        LoggingContext parent = getMdcParent();
        if (parent != null) {
            parent.mdcSetupTree();
        }
    }

    default void mdcTeardownTree() {
        mdcTeardown();
        LoggingContext parent = getMdcParent();
        if (parent != null) {
            parent.mdcTeardownTree();
        }
    }

    /**
     * Returns a wrapper, so the setup happens on whichever thread runs it, such as an executor
     * task; the finally block removes the entries even if r throws.
     */
    default Runnable mdcWrap(Runnable r) {
        return () -> {
            try {
                mdcSetupTree();
                r.run();
            } finally {
                mdcTeardownTree();
            }
        };
    }

    /**
     * Same as mdcWrap, but runs immediately on the caller's thread.
     */
    default void mdc(Runnable r) {
        try {
            mdcSetupTree();
            r.run();
        } finally {
            mdcTeardownTree();
        }
    }

}
