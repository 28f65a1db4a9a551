/*
 * Lays out ComponentTiles in a grid of fixed 80x92 cells with 4 px gaps, through the private
 * FlexLayout. The panel's usable width comes from a hierarchy-bounds listener, which copies the
 * changed ancestor's width into availableWidth and revalidates. FlexLayout's preferredLayoutSize
 * turns that width into a column count and stores it in maxCols, and layoutContainer places tiles
 * using that stored value. Tiles are kept both as children and in the variants list, which is the
 * list the layout walks.
 */
package com.garvozo.perspective.designer.workspace.palette.tile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ComponentTilePanel extends JPanel {

    static final int GAP_SIZE = 4;
    static final int TILE_WIDTH = 80;
    static final int TILE_HEIGHT = 92;

    final List<ComponentTile> variants = new ArrayList<>();
    /**
     * Stays 0 until the first ancestor resize, and while it is 0 the preferred height is only the
     * border insets.
     */
    private int availableWidth = 0;

    public ComponentTilePanel() {
        setLayout(new FlexLayout());
        addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
            @Override
            public void ancestorResized(HierarchyEvent e) {
                // Skipping resizes that leave the width unchanged avoids revalidating for moves or
                // height-only changes.
                if (e.getChangedParent() == null || availableWidth == e.getChangedParent().getWidth())
                    return;
                availableWidth = e.getChangedParent().getWidth();
                revalidate();
            }
        });
    }

    /**
     * Unlike setTiles, this does not revalidate, so the display updates only on the next layout
     * pass.
     */
    public void clearTiles() {
        this.removeAll();
        this.variants.clear();
    }

    public void setTiles(List<ComponentTile> tiles) {
        this.removeAll();
        this.variants.clear();
        for (ComponentTile tile : tiles) {
            this.add(tile);
            this.variants.add(tile);
        }
        revalidate();
    }

    public List<ComponentTile> getTiles() {
        return this.variants;
    }

    /**
     * Reports the parent's width as this panel's width, so a parent must exist when this is
     * called.
     */
    @Override
    public Dimension getSize() {
        var d = super.getSize();
        d.width = getParent().getWidth();
        return d;
    }

    public List<ComponentTile> getVariants(){
        return variants;
    }

    private class FlexLayout implements LayoutManager {

        /**
         * Remains -1 until preferredLayoutSize has run once.
         */
        private int maxCols = -1;

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container target) {
            int height = 0;
            // Insets come from the border, so the panel needs a border before it is laid out.
            Insets insets = ((JPanel) target).getBorder().getBorderInsets(target);
            int offsetWidth = TILE_WIDTH + GAP_SIZE;
            int maxCols = availableWidth / offsetWidth;
            // A last column fits without a trailing gap. For example, a width of 164 gives 164 /
            // 84 = 1 remainder 80, so 2 columns.
            if (availableWidth % offsetWidth == TILE_WIDTH) {
                maxCols++;
            }

            int numRows = 1;
            if (availableWidth != 0) {
                // For example, 5 tiles in 2 columns give 3 rows, 276 px of tiles plus 2 gaps of 4,
                // plus the insets.
                numRows = (int) Math.ceil(variants.size() / (double) maxCols);
                height = numRows * TILE_HEIGHT;
            }
            int finalHeight = height + insets.top + insets.bottom;
            if (numRows > 1) {
                finalHeight += (numRows - 1) * GAP_SIZE;
            }
            this.maxCols = maxCols;
            // An empty panel asks for zero height, so it takes no space when it has no tiles.
            return new Dimension(availableWidth, variants.isEmpty() ? 0 : finalHeight);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(0, 0);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets insets = ((JPanel) parent).getBorder().getBorderInsets(parent);
            int col = 0, row = 0;
            for (ComponentTile tile : variants) {
                if (col > maxCols - 1) {
                    col = 0;
                    row++;
                }
                int x = col * TILE_WIDTH + insets.left + col * GAP_SIZE;
                int y = row * TILE_HEIGHT + insets.top + row * GAP_SIZE;
                // A single column is centered in the available width instead of being placed at
                // the left inset.
                if (maxCols == 1 && availableWidth > TILE_WIDTH) {
                    x = (availableWidth - TILE_WIDTH) / 2;
                }
                tile.setBounds(x, y, TILE_WIDTH, TILE_HEIGHT);
                col++;
            }
        }
    }
}
