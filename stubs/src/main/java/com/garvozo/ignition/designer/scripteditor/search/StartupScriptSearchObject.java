// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.search.StartupScriptSearchObject (not in the repository).
package com.garvozo.ignition.designer.scripteditor.search;

public class StartupScriptSearchObject {
}
