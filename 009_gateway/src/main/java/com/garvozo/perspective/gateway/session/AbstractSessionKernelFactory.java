package com.garvozo.perspective.gateway.session;

import java.util.function.Supplier;

/**
 * Curries the parameters necessary to construct a new session kernel implementation.
 *
 * @param <T> - The type of the kernel we're giving to the session
 */
abstract class AbstractSessionKernelFactory<T extends SessionKernel> implements SessionKernelFactory<T> {

    private final PerspectiveSessionCollection sessionCollection;
    private final String projectName;

    /**
     * Subclasses build the concrete kernel from the collection and project name held by this
     * factory.
     */
    abstract T create(
        PerspectiveSessionCollection sessionCollection,
        String projectName,
        RedundancyStateListener redundancyStateListener
    );

    AbstractSessionKernelFactory(PerspectiveSessionCollection sessionCollection, String projectName) {
        this.sessionCollection = sessionCollection;
        this.projectName = projectName;
    }

    @Override
    public T create(Supplier<RedundancyStateListener> redundancyStateListenerSupplier) {
        // The supplier is invoked once per call, so each kernel gets whatever listener the
        // supplier returns at that moment.
        return create(sessionCollection, projectName, redundancyStateListenerSupplier.get());
    }
}
