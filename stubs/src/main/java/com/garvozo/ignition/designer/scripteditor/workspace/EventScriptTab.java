// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.workspace.EventScriptTab (not in the repository).
package com.garvozo.ignition.designer.scripteditor.workspace;

public class EventScriptTab<T> {
}
