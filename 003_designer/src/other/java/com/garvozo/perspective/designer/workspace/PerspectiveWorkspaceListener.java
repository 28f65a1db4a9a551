/*
 * Reacts to editor tab events in the view workspace. Opening an editor expands the views folder
 * under the Perspective nav node. Selecting one deactivates the view editor selected before,
 * activates the new one, sends edit actions to it and binds Escape to the deselect action. Closing
 * one removes that Escape binding and shuts down a view editor. The only state kept between calls
 * is the last selected view editor, used so the next selection can deactivate it.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptTab;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.PerspectiveNavNode;
import com.garvozo.perspective.designer.workspace.nav.ViewFolderNode;

import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class PerspectiveWorkspaceListener implements TabbedWorkspaceListener {
    /**
     * The key that joins the Escape keystroke in the input map to escapeAction in the action map.
     */
    public static final String ESCAPE_DESELECT = "ESCAPE-DESELECT";

    private final ViewWorkspace viewWorkspace;
    private Action escapeAction;
    /**
     * The view editor that was last activated, or null if the last selected editor was not a view
     * editor.
     */
    private ViewResourceEditor previous = null;

    public PerspectiveWorkspaceListener(ViewWorkspace viewWorkspace) {
        this.viewWorkspace = viewWorkspace;
        this.escapeAction = new BrowserEscapeAction(viewWorkspace);
    }

    @Override
    public void editorOpened(ResourceEditor editor) {
        PerspectiveNavNode navNode = DesignerHook.get(viewWorkspace.getContext()).getNavNode();
        // Looks for the first ViewFolderNode child and expands it, only when the nav node has at
        // least two children.
        if (navNode.getChildCount() >= 2) {
            AbstractNavTreeNode viewParentNode = null;
            Enumeration<?> children = navNode.children();
            while (children.hasMoreElements()) {
                Object child = children.nextElement();
                if (child instanceof ViewFolderNode) {
                    viewParentNode = (AbstractNavTreeNode) child;
                    break;
                }
            }
            assert viewParentNode != null;
            viewParentNode.expand();
        }
    }

    /**
     * Gives an empty Optional for null or for any editor that is not a ViewResourceEditor.
     */
    private Optional<ViewResourceEditor> ifViewEditor(ResourceEditor editor) {
        return Optional.ofNullable(editor)
            .filter(e -> e instanceof ViewResourceEditor)
            .map(e -> ((ViewResourceEditor) e));

    }

    @Override
    public void editorWillClose(ResourceEditor editor) {
        ifViewEditor(editor).ifPresent(ViewResourceEditor::editorWillClose);
    }

    @Override
    public void editorClosed(ResourceEditor editor) {
        if (editor != null) {
            // Removes the Escape binding; the next editorSelected call puts it back.
            viewWorkspace.getInputMap().remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
            viewWorkspace.getActionMap().remove(ESCAPE_DESELECT);
            ifViewEditor(editor).ifPresent(ViewResourceEditor::shutdown);
        }
    }

    @Override
    public void editorSelected(ResourceEditor editor) {
        // Deactivating before activating keeps at most one view editor active at a time.
        if (previous != null) {
            previous.notifyDeactivated();
        }

        if (editor instanceof ViewResourceEditor) {
            this.previous = (ViewResourceEditor) editor;
            previous.notifyActivated();
            viewWorkspace.getEditActionHandler().setDelegate(previous.getEditActionHandler());
        } else {
            this.previous = null;
            viewWorkspace.getEditActionHandler().setDelegate(null);
            if (editor instanceof EventScriptTab) {
                // An event script tab has no view properties, so the property editor is given
                // empty scopes.
                viewWorkspace.getPropertyEditor().setApplicableScopes(PropertyType.EMPTY);
            } else if (editor == null) {
                // no open tabs, so fall back to selecting the root node.
                viewWorkspace.getRootNode().select();
            }
        }

        // bind the escape key to the deselect action.
        this.viewWorkspace.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            ESCAPE_DESELECT
        );

        this.viewWorkspace.getActionMap().put(ESCAPE_DESELECT, escapeAction);
    }
}
