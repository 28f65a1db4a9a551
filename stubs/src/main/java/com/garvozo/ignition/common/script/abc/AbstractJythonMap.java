// Stand-in for the host platform's com.garvozo.ignition.common.script.abc.AbstractJythonMap (not in the repository).
package com.garvozo.ignition.common.script.abc;

public class AbstractJythonMap {
}
