package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.util.LoggerEx;

import org.jspecify.annotations.Nullable;

/**
 * Most scripting support classes (including all bindings) have a mix of Logger and MDC
 * setup methods, and this interface provides a thing to implement and bind on that
 * provides the context necessary to perform mdc setup.
 *
 * The primary reason we need this stuff is that not all scripting APIs have a reference
 * to the session that they're running. This could potentially be fixed in the future
 * by threading {@link BindingContext} instances into the constructors of all the
 * scripting handlers, but for the moment you have to go through annoying hoops to wrap
 * up the MDC setup/teardown properly.
 */
public interface LoggingContext {

    LoggerEx getLogger();

    /**
     * MDC doesn't actually understand parent/child relationships, but I do think it's fairly
     * important to respect the causal relationship when setting up MDC state so that log messages
     * don't spam up higher level temporals.
     *
     * Most scripting API objects have a reference to a {@link LoggingContext} that owns them
     * themselves. Override this to allow scripting handlers to properly handle this endlessly
     * annoying setup
     */
    @Nullable
    LoggingContext getMdcParent();

    void mdcSetup();

    void mdcTeardown();

    /**
     * The own context is set up before the parent's, walking up the chain until getMdcParent
     * returns null. A cycle in the parent chain would recurse without end.
     */
    default void mdcSetupTree() {
        mdcSetup();

        @Nullable LoggingContext parent = getMdcParent();
        if (parent != null) {
            parent.mdcSetupTree();
        }
    }

    /**
     * Teardown follows the same child-then-parent order as setup, so each level clears only what
     * its own mdcSetup put in place.
     */
    default void mdcTeardownTree() {
        mdcTeardown();

        @Nullable LoggingContext parent = getMdcParent();
        if (parent != null) {
            parent.mdcTeardownTree();
        }
    }

    /**
     * Returns a deferred task, so the MDC state is set on whichever thread later runs it rather
     * than on the caller's thread. The finally block clears the MDC even if the task throws.
     */
    default Runnable mdcWrap(Runnable r) {
        return () -> {
            try {
                mdcSetupTree();
                r.run();
            }
            finally {
                mdcTeardownTree();
            }
        };
    }



    //this should be used for logging purposes to surround publishing data to output or logging
    default void mdc(Runnable r) {
        // Same as mdcWrap but runs at once on the current thread; teardown happens even when r
        // throws, and the exception still propagates.
        try {
            mdcSetupTree();
            r.run();
        }
        finally {
            mdcTeardownTree();
        }
    }
}
