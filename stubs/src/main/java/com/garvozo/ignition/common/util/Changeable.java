// Stand-in for the host platform's com.garvozo.ignition.common.util.Changeable (not in the repository).
package com.garvozo.ignition.common.util;

public interface Changeable {
}
