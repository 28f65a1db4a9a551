// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode (not in the repository).
package com.garvozo.ignition.designer.navtree.model;

/** A node whose children are added and removed from outside. */
public class MutableNavTreeNode extends AbstractNavTreeNode {
    private final boolean allowsChildren;

    public MutableNavTreeNode() {
        this(true);
    }

    public MutableNavTreeNode(boolean allowsChildren) {
        this.allowsChildren = allowsChildren;
    }

    @Override
    public boolean getAllowsChildren() {
        return allowsChildren;
    }

    protected boolean isTopLevelNode() {
        return false;
    }
}
