// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.tree.Badge (not in the repository).
package com.garvozo.ignition.client.util.gui.tree;

import javax.swing.Icon;

/** A small icon drawn beside a tree node's label, with its tooltip. */
public class Badge {
    private final Icon icon;
    private final String tooltip;

    public Badge(Icon icon, String tooltip) {
        this.icon = icon;
        this.tooltip = tooltip;
    }

    public String getTooltip() {
        return tooltip;
    }
}
