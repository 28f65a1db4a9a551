/*
 * Action that clears the component selection in the browser panel of the workspace's current view
 * editor.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.perspective.designer.workspace.design.BrowserPanel;

import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.AbstractAction;

public class BrowserEscapeAction extends AbstractAction {

    private final ViewWorkspace viewWorkspace;

    public BrowserEscapeAction(ViewWorkspace viewWorkspace) {
        this.viewWorkspace = viewWorkspace;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ViewResourceEditor selectedEditor = viewWorkspace.getViewEditor();
        BrowserPanel panel = selectedEditor != null ? selectedEditor.getBrowserPane() : null;
        // Does nothing when there is no open editor, no browser panel or no bridge. Clearing is
        // done by sending an empty selection list.
        if (panel != null && panel.getBridge() != null) {
            panel.getBridge().setSelection(Collections.emptyList());
        }
    }
}
