// Stand-in for the host platform's com.garvozo.ignition.designer.gui.IconUtil (not in the repository).
package com.garvozo.ignition.designer.gui;

public class IconUtil {
}
