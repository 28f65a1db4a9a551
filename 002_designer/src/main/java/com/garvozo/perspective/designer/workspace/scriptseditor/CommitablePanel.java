package com.garvozo.perspective.designer.workspace.scriptseditor;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel which declares the {@link #commit()} method, which can be used to carry changes from an editor
 * to its underlying model.
 */
abstract class CommitablePanel extends JPanel {

    CommitablePanel(LayoutManager layout) {
        super(layout);
    }

    /**
     * Copies the editor's current state into its model; the panel holds its edits until this is
     * called.
     */
    public abstract void commit();
}
