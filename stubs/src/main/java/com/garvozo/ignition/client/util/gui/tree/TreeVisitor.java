// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.tree.TreeVisitor (not in the repository).
package com.garvozo.ignition.client.util.gui.tree;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/** Visits tree nodes; a visit that returns true ends the search at that node. */
public abstract class TreeVisitor {

    public abstract boolean visit(TreeNode node);

    /** Accepts the browse node of the given tag path. */
    public static TreeVisitor createBrowseTreeVisitor(com.garvozo.ignition.common.tags.model.TagPath path) {
        return new TreeVisitor() {
            @Override
            public boolean visit(TreeNode node) {
                return node instanceof com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
                    && path.equals(((com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode) node).getTagPath());
            }
        };
    }

    /** Walks the tree depth first from the root; the path to the first node the visitor accepts, or null. */
    public static TreePath depthFirstSearch(TreeNode root, TreeVisitor visitor) {
        Deque<TreeNode> path = new ArrayDeque<>();
        return root == null ? null : search(root, visitor, path);
    }

    private static TreePath search(TreeNode node, TreeVisitor visitor, Deque<TreeNode> path) {
        path.addLast(node);
        if (visitor.visit(node)) {
            return new TreePath(path.toArray());
        }
        Enumeration<? extends TreeNode> children = node.children();
        while (children != null && children.hasMoreElements()) {
            TreePath found = search(children.nextElement(), visitor, path);
            if (found != null) {
                return found;
            }
        }
        path.removeLast();
        return null;
    }
}
