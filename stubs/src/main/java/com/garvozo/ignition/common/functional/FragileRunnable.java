// Stand-in for the host platform's com.garvozo.ignition.common.functional.FragileRunnable (not in the repository).
package com.garvozo.ignition.common.functional;

@FunctionalInterface
public interface FragileRunnable<E extends Throwable> {
    void run() throws E;
}
