// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction (not in the repository).
package com.garvozo.ignition.designer.navtree.model;

public class ResourceDeleteAction {
}
