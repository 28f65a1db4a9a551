// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.tree.AbstractLazyLoadingTreeNode (not in the repository).
package com.garvozo.ignition.client.util.gui.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import javax.swing.tree.TreeNode;

public abstract class AbstractLazyLoadingTreeNode<T extends TreeNode> implements TreeNode {
    protected TreeNode parent;
    private List<T> children;

    public AbstractLazyLoadingTreeNode(TreeNode parent) {
        this.parent = parent;
    }

    /** Loads the children on first use; null means no children. */
    protected abstract List<T> loadChildren();

    protected void checkChildren() {
        if (children == null) {
            List<T> loaded = loadChildren();
            children = loaded == null ? new ArrayList<>() : new ArrayList<>(loaded);
        }
    }

    public Optional<TreeNode> findChild(Predicate<TreeNode> filter) {
        checkChildren();
        return children.stream().map(c -> (TreeNode) c).filter(filter).findFirst();
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        checkChildren();
        return children.get(childIndex);
    }

    @Override
    public int getChildCount() {
        checkChildren();
        return children.size();
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode node) {
        checkChildren();
        return children.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return getChildCount() == 0;
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        checkChildren();
        return Collections.enumeration(children);
    }
}
