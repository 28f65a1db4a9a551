/*
 * Shows one pipe of a component as a leaf under a PipesFolderNode, identified by its index in the
 * component's pipes array. Renaming writes the new name to the owning component's props at
 * pipes[index].name, where the component path comes from the parent folder and, through it, its
 * ComponentNode. Deleting goes through the editor's bridge after a confirm dialog.
 */
package com.garvozo.perspective.designer.workspace.nav;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.messages.property.WritePropertyChange;
import com.garvozo.perspective.designer.workspace.JavaJsBridge;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import java.awt.event.ActionEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JPopupMenu;

public class PipeNode extends AbstractNavTreeNode {

    private final PopupAction deleteAction = new PopupAction(
            "Actions.Delete",
            VectorIcons.get("delete")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Editor events are disabled while the confirm dialog is open and re-enabled in
            // finally, even if the dialog or the delete throws.
            final JavaJsBridge bridge = PipeNode.this.editor.getBridge();
            try {
                bridge.disableEditorEvents();
                Boolean really = ErrorUtil.showConfirm("Really delete pipe(s)?",
                        BundleUtil.i18n("phrase.Delete"));
                // Boolean.TRUE.equals treats a null or false answer as cancel.
                if (Boolean.TRUE.equals(really)) {
                    // Deletes all selected pipes through the bridge, not only this node's pipe.
                    bridge.deleteSelectedPipes();
                }
            } finally {
                bridge.enableEditorEvents();
            }
        }
    };

    /**
     * Fixed at construction; PipesFolderNode rebuilds its children whenever the pipe count
     * changes, so each index keeps matching its position.
     */
    final int pipeIndex;

    @Nullable
    private final ViewResourceEditor editor;

    public PipeNode(ViewResourceEditor editor, int pipeIndex, String pipeName) {
        this.editor = editor;
        this.pipeIndex = pipeIndex;

        setIcon(VectorIcons.getInteractive("pipe"));

        update(pipeName);
    }

    @Override
    public PipesFolderNode getParent() {
        return (PipesFolderNode) parent;
    }

    public boolean isEditable() {
        // We can only support in-place editing if we're actually coupled to a ViewResourceEditor
        return (editor != null);
    }

    /**
     * E.g. renaming pipe 2 to x writes props "pipes[2].name" on the parent component with the
     * value "\"x\"".
     */
    public void onEdit(String newTextValue) {
        if (editor != null) {
            editor
                .getBridge()
                .writeProperty(
                    new WritePropertyChange(
                        getComponentPath(),
                        PropertyType.props,
                        getPropsPath(),
                        new JsonPrimitive(newTextValue).toString()), true);
        }
    }

    protected void addEditActions(JPopupMenu menu) {
        // With no editor, no edit actions are added at all.
        if (editor != null) {
            final ViewWorkspace workspace = editor.getWorkspace();

            menu.add(renameAction);
            menu.add(cutAction);
            menu.add(copyAction);
            menu.add(workspace.viewWorkspaceActions.duplicate);
            menu.add(pasteAction);
            menu.add(getDeleteAction());
            menu.addSeparator();
            menu.add(workspace.viewWorkspaceActions.moveToBack);
            menu.add(workspace.viewWorkspaceActions.moveBackward);
            menu.add(workspace.viewWorkspaceActions.moveForward);
            menu.add(workspace.viewWorkspaceActions.moveToFront);
        }
    }

    @Nonnull
    protected PopupAction getDeleteAction() {
        return deleteAction;
    }

    public String getComponentPath() {
        return getParent().getComponentPath();
    }

    public String getPropsPath() {
        return "pipes[" + pipeIndex + "].name";
    }

    /**
     * Sets name, text and tooltip only when the name differs; pipeName must not be null.
     */
    public void update(String pipeName) {
        if (!pipeName.equals(this.name)) {
            setName(pipeName);
            setText(pipeName);
            setTooltip(pipeName);
        }
    }
}
