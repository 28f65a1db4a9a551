// Stand-in for the host platform's com.garvozo.ignition.common.functional.Reducers (not in the repository).
package com.garvozo.ignition.common.functional;

public class Reducers {
}
