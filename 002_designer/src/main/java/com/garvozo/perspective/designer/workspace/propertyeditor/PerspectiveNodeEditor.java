/*
 * Specializes NodeEditor so that the key editor it creates for each document node is a
 * PerspectiveKeyEditor. The constructor passes its editor, depth, parent editor and node straight
 * to the superclass.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.jsonedit.KeyEditorField;
import com.garvozo.ignition.client.jsonedit.NodeEditor;

import javax.annotation.Nullable;

public class PerspectiveNodeEditor extends NodeEditor {

    protected PerspectiveNodeEditor(
        JsonEditor jsonEditor,
        int depth,
        @Nullable NodeEditor parentEditor,
        @Nullable DocumentNode node
    ) {
        super(jsonEditor, depth, parentEditor, node);
    }

    @Override
    protected KeyEditorField createKeyEditor(DocumentNode node) {
        return new PerspectiveKeyEditor(node);
    }
}
