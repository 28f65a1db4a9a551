// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.component.SingleLineExpressionEditor (not in the repository).
package com.garvozo.ignition.designer.scripteditor.component;

public class SingleLineExpressionEditor {
}
