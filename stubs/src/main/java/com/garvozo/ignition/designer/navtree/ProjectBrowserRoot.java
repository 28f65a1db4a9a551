// Stand-in for the host platform's project browser tree root (not in the repository).
package com.garvozo.ignition.designer.navtree;

import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;

import javax.swing.tree.TreeSelectionModel;

/** The root of the designer's project browser tree, where modules hang their nodes. */
public interface ProjectBrowserRoot {
    void addChild(AbstractNavTreeNode child);

    TreeSelectionModel getSelectionModel();
}
