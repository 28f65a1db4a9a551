/*
 * Holds the variant tiles of one expanded main tile, using the grid layout inherited from
 * ComponentTilePanel, on a Base300 background. Its border is built from three layers: an arrow
 * strip on top whose notch points up at the current main tile, a 1 px bottom line, and 4 px of
 * inner padding. setCurrentSelectedTile must be called before the border paints, because the
 * arrow's position is read from that tile's bounds.
 */
package com.garvozo.perspective.designer.workspace.palette.tile;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class VariantPanel extends ComponentTilePanel {

    private static final int TRIANGLE_WIDTH = 4;
    /**
     * 4 * sqrt(3) is about 6.93, which rounds up to 7, so the arrow strip and the top inset are 7
     * px tall.
     */
    private static final int TRIANGLE_HEIGHT = (int) Math.ceil(TRIANGLE_WIDTH * Math.sqrt(3));
    private static final int INNER_BORDER_SIZE = 4;

    private MainEntryComponentTile currentSelectedTile;

    public VariantPanel() {
        super();
        setBackground(IgnitionLookAndFeel.Colors.Base300);
        Border outer = BorderFactory.createCompoundBorder(new ArrowBorder(),
            BorderFactory.createMatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500));
        setBorder(BorderFactory.createCompoundBorder(outer,
            BorderFactory.createEmptyBorder(INNER_BORDER_SIZE, INNER_BORDER_SIZE, INNER_BORDER_SIZE, INNER_BORDER_SIZE)));
        currentSelectedTile = null;
    }

    public void setCurrentSelectedTile(MainEntryComponentTile tile) {
        currentSelectedTile = tile;
        repaint();
    }

    public MainEntryComponentTile getCurrentSelectedTile() {
        return currentSelectedTile;
    }

    private class ArrowBorder implements Border {

        private final Insets insets = new Insets(TRIANGLE_HEIGHT, 0, 0, 0);

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2d = (Graphics2D) g;

            // The main tile and this panel share a parent, and this panel sits at x = 0 in it, so
            // the tile's x also works as an x inside this panel. A tile at x = 88 that is 80 wide
            // has its center at 128, giving an offset of 124 and a notch from 124 to 132 with its
            // peak at 128.
            Rectangle componentBounds = currentSelectedTile.getBounds();
            double offset = (componentBounds.x + componentBounds.width / 2.0) - TRIANGLE_WIDTH;
            // The polyline runs flat along the bottom of the strip, rises to the peak at y = 0,
            // drops back down, and continues flat to the panel's width.
            double[] xPoints = new double[] {0, offset, offset + TRIANGLE_WIDTH, offset + 2 * TRIANGLE_WIDTH, getWidth()};
            double[] yPoints = new double[] {TRIANGLE_HEIGHT, TRIANGLE_HEIGHT, 0, TRIANGLE_HEIGHT, TRIANGLE_HEIGHT};

            GeneralPath polyline = new GeneralPath(Path2D.WIND_EVEN_ODD, xPoints.length);

            polyline.moveTo(xPoints[0], yPoints[0]);
            for (int i = 1; i < xPoints.length; i++) {
                polyline.lineTo(xPoints[i], yPoints[i]);
            }

            // color region around triangle
            g2d.setColor(c.getParent().getBackground());
            g2d.fillRect(0, 0, width, TRIANGLE_HEIGHT);

            g2d.setColor(IgnitionLookAndFeel.Colors.Base300);
            // The notch is filled with the panel color first and its outline drawn afterwards, so
            // the outline stays visible on top.
            g2d.fill(polyline);

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(IgnitionLookAndFeel.Colors.Base500);
            g2d.draw(polyline);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return insets;
        }

        @Override
        public boolean isBorderOpaque() {
            return true;
        }

    }
}
