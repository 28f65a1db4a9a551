/*
 * Reacts to tab events in the view workspace. On open it expands the views folder in the
 * Perspective nav tree; on close it shuts down view editors and drops the Escape binding. On
 * selection it deactivates the previously selected view editor, activates the new one and routes
 * edit actions to it, then rebinds Escape to a deselect action. The "previous" field carries the
 * last selected view editor between selection events, so deactivation always reaches the editor
 * that was last activated.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener;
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
     * Key shared by the input map entry and the action map entry for Escape.
     */
    public static final String ESCAPE_DESELECT = "ESCAPE-DESELECT";

    private final ViewWorkspace    viewWorkspace;
    private       Action           escapeAction;
    /**
     * Null when the last selection was not a view editor or no editor was selected.
     */
    private       ViewResourceEditor previous = null;

    public PerspectiveWorkspaceListener(ViewWorkspace viewWorkspace) {
        this.viewWorkspace = viewWorkspace;
        escapeAction = new BrowserEscapeAction(viewWorkspace);
    }

    @Override
    public void editorOpened(ResourceEditor editor) {
        PerspectiveNavNode navNode = DesignerHook.get(viewWorkspace.getContext()).getNavNode();

        // The search runs only when the nav node has at least two children, and the first
        // ViewFolderNode found is expanded.
        if (navNode.getChildCount() >= 2) {
            Enumeration children = navNode.children();
            AbstractNavTreeNode viewParentNode = null;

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
     * Empty for null and for editors that are not view editors.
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
            // Closing any editor drops the Escape binding; the next editorSelected adds it again.
            viewWorkspace.getInputMap().remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
            viewWorkspace.getActionMap().remove(ESCAPE_DESELECT);
            ifViewEditor(editor).ifPresent(ViewResourceEditor::shutdown);
        }
    }

    @Override
    public void editorSelected(ResourceEditor editor) {
        // Deactivate before replacing, or the old editor would stay active.
        if( null != previous ) {
            previous.notifyDeactivated();
        }

        previous = ifViewEditor(editor).orElse(null);

        // A null editor means none is selected: edit actions are cleared and the root node is
        // selected. Other editors only clear the edit actions.
        if( null == previous ) {
            viewWorkspace.getEditActionHandler().setDelegate(null);
            if (editor == null) {
                viewWorkspace.getRootNode().select();
            }
        }
        else {
            previous.notifyActivated();

            viewWorkspace.getEditActionHandler().setDelegate(previous.getEditActionHandler());
        }

        // Rebound on every selection, including null and non-view editors.
        viewWorkspace.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCAPE_DESELECT);
        viewWorkspace.getActionMap().put(ESCAPE_DESELECT, escapeAction);
    }
}
