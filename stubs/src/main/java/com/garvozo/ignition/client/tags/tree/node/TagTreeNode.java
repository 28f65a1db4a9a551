// Stand-in for the host platform's com.garvozo.ignition.client.tags.tree.node.TagTreeNode (not in the repository).
package com.garvozo.ignition.client.tags.tree.node;

public class TagTreeNode {
}
