// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor (not in the repository).
package com.garvozo.ignition.designer.scripteditor.component;

public class ExpressionEditor {
}
