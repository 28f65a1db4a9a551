// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.ScrollablePanel (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/** A panel for scroll panes that can follow the viewport's width or height, with set scroll steps. */
public class ScrollablePanel extends JPanel implements Scrollable {
    private boolean tracksViewportWidth;
    private boolean tracksViewportHeight;
    private int unitIncrement = 1;
    private int blockIncrement = 10;

    public ScrollablePanel() {
    }

    public ScrollablePanel(LayoutManager layout) {
        super(layout);
    }

    public void setScrollableTracksViewportWidth(boolean tracks) {
        this.tracksViewportWidth = tracks;
    }

    public void setScrollableUnitIncrement(int unitIncrement) {
        this.unitIncrement = unitIncrement;
    }

    public void setScrollableBlockIncrement(int blockIncrement) {
        this.blockIncrement = blockIncrement;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return unitIncrement;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return blockIncrement;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return tracksViewportWidth;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return tracksViewportHeight;
    }
}
