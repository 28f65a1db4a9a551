// Stand-in for the host platform's com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel (not in the repository).
package com.garvozo.ignition.designer.propertyeditor;

public class AbstractPropertyEditorPanel {
}
