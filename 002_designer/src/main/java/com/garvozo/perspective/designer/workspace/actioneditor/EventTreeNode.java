/*
 * Tree node carrying an event's group key and descriptor, read by the renderer and selection
 * listener.
 */
package com.garvozo.perspective.designer.workspace.actioneditor;

import com.garvozo.perspective.common.api.ComponentEventDescriptor;

import javax.swing.tree.TreeNode;

public interface EventTreeNode extends TreeNode {
    String getEventGroup();

    ComponentEventDescriptor getEventDescriptor();
}
