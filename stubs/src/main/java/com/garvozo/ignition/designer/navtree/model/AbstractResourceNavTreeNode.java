// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode (not in the repository).
package com.garvozo.ignition.designer.navtree.model;

public class AbstractResourceNavTreeNode {
}
