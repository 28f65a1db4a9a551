// Stand-in for the host platform's com.garvozo.ignition.common.functional.FragileBiFunction (not in the repository).
package com.garvozo.ignition.common.functional;

@FunctionalInterface
public interface FragileBiFunction<T0, T1, R, E extends Throwable> {
    R apply(T0 t0, T1 t1) throws E;
}
