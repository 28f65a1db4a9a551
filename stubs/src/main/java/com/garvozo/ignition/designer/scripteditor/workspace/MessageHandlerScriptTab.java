// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.workspace.MessageHandlerScriptTab (not in the repository).
package com.garvozo.ignition.designer.scripteditor.workspace;

public class MessageHandlerScriptTab {
}
