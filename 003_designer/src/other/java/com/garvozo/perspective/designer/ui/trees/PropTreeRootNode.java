/*
 * Hidden root of the property tree. Its session child always sits at index 0, and unless the
 * adapter's selection is a session, the page and view children sit at indexes 1 and 2.
 * findTreePath relies on these fixed positions to map an absolute ComponentPath to a TreePath, and
 * it hands view paths on to the view node. getTreePath builds a TreePath for any node by following
 * parent links up to the top.
 */
package com.garvozo.perspective.designer.ui.trees;

import com.garvozo.ignition.client.util.gui.tree.AbstractLazyLoadingTreeNode;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.model.ComponentPath;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jspecify.annotations.Nullable;

public class PropTreeRootNode extends AbstractLazyLoadingTreeNode<TreeNode> {

    private final DesignAdapter adapter;

    public PropTreeRootNode(DesignAdapter adapter) {
        // This node has no parent
        super(null);
        this.adapter = adapter;
    }

    protected @Nullable List<TreeNode> loadChildren() {
        List<TreeNode> children = new ArrayList<>(2);

        children.add(new PropTreeSessionNode(this, adapter));

        // When a session is selected the root has only one child, which is why findTreePath checks
        // getChildCount before using indexes 1 and 2.
        if (!adapter.getSelection().isSession()) {
            children.add(new PropTreePageNode(this, adapter));
            children.add(new PropTreeViewNode(this, adapter));
        }

        return children;
    }

    public Optional<TreePath> findTreePath(ComponentPath path) {
        if (path.isRelative()) {
            // Relative paths are rejected because the lookup starts from this root.
            throw new IllegalArgumentException();
        }

        checkChildren();

        if (path.isSession()) {
            return Optional.of(getTreePath(getChildAt(0)));
        } else if (path.isPage() && getChildCount() > 1) {
            return Optional.of(getTreePath(getChildAt(1)));
        } else if (getChildCount() > 2) {
            PropTreeViewNode viewNode = (PropTreeViewNode) getChildAt(2);
            return viewNode.findTreePath(path);
        } else {
            return Optional.empty();
        }
    }

    public static TreePath getTreePath(TreeNode node) {
        // Each parent is pushed to the front while climbing, so the array runs from the top node
        // down to the given node, e.g. root, view node, child.
        LinkedList<TreeNode> path = new LinkedList<>();
        path.add(node);

        TreeNode parent = node.getParent();
        while (parent != null) {
            path.addFirst(parent);
            parent = parent.getParent();
        }

        return new TreePath(path.toArray());
    }
}
