// Stand-in for the host platform's com.garvozo.ignition.designer.model.menu.MenuBarMerge (not in the repository).
package com.garvozo.ignition.designer.model.menu;

public class MenuBarMerge {
}
