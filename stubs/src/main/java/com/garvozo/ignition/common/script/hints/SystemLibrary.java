// Stand-in for the host platform's com.garvozo.ignition.common.script.hints.SystemLibrary (not in the repository).
package com.garvozo.ignition.common.script.hints;

public @interface SystemLibrary {
}
