// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.tree.DefaultLeafNode (not in the repository).
package com.garvozo.ignition.client.util.gui.tree;

import java.util.Collections;
import java.util.Enumeration;
import javax.swing.tree.TreeNode;

public class DefaultLeafNode implements TreeNode {
    protected TreeNode parent;

    public DefaultLeafNode(TreeNode parent) {
        this.parent = parent;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode node) {
        return -1;
    }

    @Override
    public boolean getAllowsChildren() {
        return false;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.emptyEnumeration();
    }
}
