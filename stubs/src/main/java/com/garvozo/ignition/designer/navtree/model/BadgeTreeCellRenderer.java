// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer (not in the repository).
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.util.gui.tree.Badge;
import java.util.ArrayList;
import java.util.List;
import javax.swing.tree.DefaultTreeCellRenderer;

/** A tree cell renderer that shows the badges the node adds. */
public class BadgeTreeCellRenderer extends DefaultTreeCellRenderer {
    private final List<Badge> badges = new ArrayList<>();

    public void addBadge(Badge badge) {
        badges.add(badge);
    }

    /** Adds a badge; selected tells whether the row is drawn selected. */
    public void addBadge(Badge badge, boolean selected) {
        addBadge(badge);
    }

}
