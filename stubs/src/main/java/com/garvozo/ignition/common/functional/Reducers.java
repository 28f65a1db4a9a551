// Stand-in for the host platform's com.garvozo.ignition.common.functional.Reducers (not in the repository).
package com.garvozo.ignition.common.functional;

/** Binary operators for Stream.reduce. */
public class Reducers {

    /** Keeps the right (later) value, so a reduce yields the last element. */
    public static <T> T reduceRight(T left, T right) {
        return right;
    }
}
