// Stand-in for the host platform's com.garvozo.ignition.common.functional.FragileSupplier (not in the repository).
package com.garvozo.ignition.common.functional;

@FunctionalInterface
public interface FragileSupplier<T> {
    T get() throws Exception;
}
