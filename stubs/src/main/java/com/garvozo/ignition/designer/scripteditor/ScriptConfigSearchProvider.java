// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.ScriptConfigSearchProvider (not in the repository).
package com.garvozo.ignition.designer.scripteditor;

public class ScriptConfigSearchProvider<T> {
}
