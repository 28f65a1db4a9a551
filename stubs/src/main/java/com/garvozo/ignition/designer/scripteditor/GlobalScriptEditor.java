// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.GlobalScriptEditor (not in the repository).
package com.garvozo.ignition.designer.scripteditor;

public class GlobalScriptEditor {
}
