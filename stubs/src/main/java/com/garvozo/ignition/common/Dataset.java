// Stand-in for the host platform's com.garvozo.ignition.common.Dataset (not in the repository).
package com.garvozo.ignition.common;

public interface Dataset {
}
