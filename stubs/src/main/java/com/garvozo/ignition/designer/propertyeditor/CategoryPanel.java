// Stand-in for the host platform's com.garvozo.ignition.designer.propertyeditor.CategoryPanel (not in the repository).
package com.garvozo.ignition.designer.propertyeditor;

/** A heading page of the project properties tree; it edits nothing itself. */
public abstract class CategoryPanel extends AbstractPropertyEditorPanel {
}
