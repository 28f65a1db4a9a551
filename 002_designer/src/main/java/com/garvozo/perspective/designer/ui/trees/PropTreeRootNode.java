/*
 * Root of the property tree, with no parent. It always has a session node at index 0, and page and
 * view nodes at 1 and 2 only when the current selection is not a session. findTreePath maps an
 * absolute component path onto these positions, and getTreePath builds the root-first TreePath for
 * any node.
 */
package com.garvozo.perspective.designer.ui.trees;

import com.garvozo.ignition.client.util.gui.tree.AbstractLazyLoadingTreeNode;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.model.ComponentPath;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The root node of the Property Tree. session/page/view node parents.
 */
public class PropTreeRootNode extends AbstractLazyLoadingTreeNode<TreeNode> {
    private final DesignAdapter adapter;

    public PropTreeRootNode(DesignAdapter adapter) {
        super(null);
        this.adapter = adapter;
    }

    @Nullable
    @Override
    protected List<TreeNode> loadChildren() {
        List<TreeNode> children = new ArrayList<>(2);

        children.add(new PropTreeSessionNode(this, adapter));

        if (!adapter.getSelection().isSession()) {
            children.add(new PropTreePageNode(this, adapter));
            children.add(new PropTreeViewNode(this, adapter));
        }

        return children;
    }

    public Optional<TreePath> findTreePath(ComponentPath path) {
        if (path.isRelative()) {
            throw new IllegalArgumentException();
        }

        // The lookups below index into the lazily created children by position, so checkChildren
        // runs first.
        this.checkChildren();

        if (path.isSession()) {
            return Optional.of(getTreePath(getChildAt(0)));
        }

        // With a session selection only the session child exists, so a page path falls through
        // and, with fewer than three children, yields empty.
        if (path.isPage() && getChildCount() > 1) {
            return Optional.of(getTreePath(getChildAt(1)));
        }

        if (getChildCount() > 2) {
            // Look up the path beneath the view node
            PropTreeViewNode viewNode = (PropTreeViewNode) getChildAt(2);
            return viewNode.findTreePath(path);
        }

        return Optional.empty();
    }

    public static TreePath getTreePath(TreeNode node) {
        LinkedList<TreeNode> path = new LinkedList<>();
        path.add(node);

        TreeNode parent = node.getParent();
        // Parents are pushed to the front, so a scope node under the page node gives [root, page,
        // scope].
        while (parent != null) {
            path.addFirst(parent);
            parent = parent.getParent();
        }

        return new TreePath(path.toArray());
    }
}
