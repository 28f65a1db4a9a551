// Stand-in for the host platform's com.garvozo.ignition.common.functional.FragileRunnable (not in the repository).
package com.garvozo.ignition.common.functional;

public class FragileRunnable<T> {
}
