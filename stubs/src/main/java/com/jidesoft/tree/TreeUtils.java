// Stand-in for JIDE's com.jidesoft.tree.TreeUtils (not in jide-oss).
package com.jidesoft.tree;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

public class TreeUtils {
    public static void expandAll(JTree tree) {
        expandAll(tree, true);
    }

    /**
     * Expands (or collapses) every row; expanding adds rows, so the loop runs until the end.
     */
    public static void expandAll(JTree tree, boolean expand) {
        if (expand) {
            for (int row = 0; row < tree.getRowCount(); row++) {
                tree.expandRow(row);
            }
        } else {
            for (int row = tree.getRowCount() - 1; row >= 0; row--) {
                tree.collapseRow(row);
            }
        }
    }

    /**
     * The first node, depth first, that equals the given object or whose user object does.
     */
    public static Object findTreeNode(JTree tree, Object userObject) {
        TreeModel model = tree.getModel();
        return model == null || model.getRoot() == null ? null : find(model, model.getRoot(), userObject);
    }

    private static Object find(TreeModel model, Object node, Object userObject) {
        if (node.equals(userObject)
            || (node instanceof DefaultMutableTreeNode && java.util.Objects.equals(((DefaultMutableTreeNode) node).getUserObject(), userObject))) {
            return node;
        }
        for (int i = 0; i < model.getChildCount(node); i++) {
            Object found = find(model, model.getChild(node, i), userObject);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
