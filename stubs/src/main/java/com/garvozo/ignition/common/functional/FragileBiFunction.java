// Stand-in for the host platform's com.garvozo.ignition.common.functional.FragileBiFunction (not in the repository).
package com.garvozo.ignition.common.functional;

public interface FragileBiFunction<T0, T1, T2, T3> {
}
