// Stand-in for the host platform's com.garvozo.ignition.common.script.ScriptFunction (not in the repository).
package com.garvozo.ignition.common.script;

public class ScriptFunction {
}
