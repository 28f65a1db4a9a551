// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.workspace.EventScriptFolderNode (not in the repository).
package com.garvozo.ignition.designer.scripteditor.workspace;

public class EventScriptFolderNode {
}
