/*
 * Creates a kernel, handing it a supplier of redundancy state listeners.
 */
package com.garvozo.perspective.gateway.session;

import java.util.function.Supplier;

@FunctionalInterface
public interface SessionKernelFactory<T extends SessionKernel> {
    T create(Supplier<RedundancyStateListener> redundancyStateListenerFactory);
}
