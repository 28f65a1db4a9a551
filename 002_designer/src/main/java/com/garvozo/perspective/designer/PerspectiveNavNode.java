/*
 * A top-level designer navigation node for the Perspective module, with a name, text from the i18n
 * bundle and a packaged icon. The workspace is held as a Supplier and is resolved only when the
 * node is selected, which sets its selected index to 0.
 */
package com.garvozo.perspective.designer;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import java.awt.Component;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.tree.TreePath;

public class PerspectiveNavNode extends MutableNavTreeNode {
    private final Supplier<ViewWorkspace> workspace;

    public PerspectiveNavNode(Supplier<ViewWorkspace> workspace) {
        super(true);
        setName("Perspective");
        setText(BundleUtil.i18n("perspective.module"));
        setIcon(NavTreeIcon.createIcon(ViewWorkspace.class, "perspective-icon.png"));
        this.workspace = workspace;
    }

    public String getWorkspaceName() {
        return "perspective-workspace";
    }

    public void onSelected() {
        // The supplier is called on every selection, so it must return a workspace by then.
        workspace.get().setSelectedIndex(0);
    }

    protected boolean isTopLevelNode() {
        return true;
    }

    public void showPopupMenu(Component source, int x, int y, int modifiers, TreePath[] paths, List<AbstractNavTreeNode> selection) {
        // we don't have a tree popup menu for this node
    }

    /**
     * Returns the inherited children list as it stands instead of building new nodes.
     */
    protected List<AbstractNavTreeNode> loadChildren() {
        return children;
    }
}
