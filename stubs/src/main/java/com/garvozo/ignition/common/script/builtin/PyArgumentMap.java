// Stand-in for the host platform's com.garvozo.ignition.common.script.builtin.PyArgumentMap (not in the repository).
package com.garvozo.ignition.common.script.builtin;

public class PyArgumentMap {
}
