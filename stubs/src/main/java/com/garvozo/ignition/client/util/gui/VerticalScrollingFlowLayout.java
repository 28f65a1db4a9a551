// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.VerticalScrollingFlowLayout (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/** A flow layout whose preferred height is that of its rows wrapped at the container's width, for vertical scrolling. */
public class VerticalScrollingFlowLayout extends FlowLayout {

    public VerticalScrollingFlowLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            int width = target.getWidth();
            if (width <= 0) {
                return super.preferredLayoutSize(target);
            }
            Insets insets = target.getInsets();
            int maxWidth = width - insets.left - insets.right - getHgap() * 2;
            int rowWidth = 0;
            int rowHeight = 0;
            int height = insets.top + insets.bottom + getVgap();
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
                    height += rowHeight + getVgap();
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            height += rowHeight + getVgap();
            return new Dimension(width, height);
        }
    }
}
