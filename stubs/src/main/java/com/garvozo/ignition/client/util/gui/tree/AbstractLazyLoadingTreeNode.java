// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.tree.AbstractLazyLoadingTreeNode (not in the repository).
package com.garvozo.ignition.client.util.gui.tree;

public class AbstractLazyLoadingTreeNode<T> {
}
