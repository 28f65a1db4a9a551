// Stand-in for the host platform's com.garvozo.ignition.common.script.builtin.PythonBuiltinLib (not in the repository).
package com.garvozo.ignition.common.script.builtin;

public @interface PythonBuiltinLib {
}
