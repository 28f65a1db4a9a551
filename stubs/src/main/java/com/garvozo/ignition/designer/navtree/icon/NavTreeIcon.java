// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.icon.NavTreeIcon (not in the repository).
package com.garvozo.ignition.designer.navtree.icon;

public class NavTreeIcon {
}
