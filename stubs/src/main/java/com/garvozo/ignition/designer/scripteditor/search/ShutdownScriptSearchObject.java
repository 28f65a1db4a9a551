// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.search.ShutdownScriptSearchObject (not in the repository).
package com.garvozo.ignition.designer.scripteditor.search;

public class ShutdownScriptSearchObject {
}
