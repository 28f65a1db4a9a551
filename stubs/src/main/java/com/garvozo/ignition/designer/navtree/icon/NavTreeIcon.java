// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.icon.NavTreeIcon (not in the repository).
package com.garvozo.ignition.designer.navtree.icon;

import com.garvozo.ignition.designer.gui.IconUtil;

import javax.swing.Icon;

/** The 16 pixel icons of project browser nodes. */
public class NavTreeIcon {
    private static final int SIZE = 16;

    public static Icon createIcon(Class<?> relativeTo, String name) {
        return IconUtil.getRootIconScaled(relativeTo, name, SIZE);
    }

    /** An icon from the designer's images folder, e.g. "nav/folder-closed.png". */
    public static Icon createIcon(String path) {
        return IconUtil.getRootIconScaled("images/" + path, SIZE);
    }
}
