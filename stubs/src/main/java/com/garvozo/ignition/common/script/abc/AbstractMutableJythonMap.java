// Stand-in for the host platform's com.garvozo.ignition.common.script.abc.AbstractMutableJythonMap (not in the repository).
package com.garvozo.ignition.common.script.abc;

public class AbstractMutableJythonMap {
}
