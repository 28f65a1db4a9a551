// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.model.ResourcePasteAction (not in the repository).
package com.garvozo.ignition.designer.navtree.model;

public class ResourcePasteAction {
}
