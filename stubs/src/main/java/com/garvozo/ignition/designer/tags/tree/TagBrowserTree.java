// Stand-in for the host platform's com.garvozo.ignition.designer.tags.tree.TagBrowserTree (not in the repository).
package com.garvozo.ignition.designer.tags.tree;

public class TagBrowserTree {
}
