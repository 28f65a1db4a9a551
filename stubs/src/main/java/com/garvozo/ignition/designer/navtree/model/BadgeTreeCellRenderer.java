// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer (not in the repository).
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.util.gui.tree.Badge;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The project tree's cell renderer: each row shows its node's text and icon and asks the node for its badges. The
 * stand-in has no badge art, so the row's tooltip names each badge by its text after the node's own tooltip.
 */
public class BadgeTreeCellRenderer extends DefaultTreeCellRenderer {
    private final List<Badge> badges = new ArrayList<>();

    public void addBadge(Badge badge) {
        badges.add(badge);
    }

    /** Adds a badge; selected tells whether the row is drawn selected. */
    public void addBadge(Badge badge, boolean selected) {
        addBadge(badge);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        badges.clear();
        if (value instanceof AbstractNavTreeNode) {
            AbstractNavTreeNode node = (AbstractNavTreeNode) value;
            setIcon(expanded ? node.getExpandedIcon() : node.getIcon());
            node.addBadges(this, sel);
            List<String> texts = new ArrayList<>();
            badges.forEach(badge -> texts.add(badge.getTooltip()));
            String tooltip = node.getTooltip();
            if (!texts.isEmpty()) {
                tooltip = (tooltip == null ? "" : tooltip + " ") + "(" + String.join(", ", texts) + ")";
            }
            setToolTipText(tooltip);
        }
        return this;
    }
}
