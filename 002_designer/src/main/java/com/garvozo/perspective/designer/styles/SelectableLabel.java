/*
 * A label that paints its background under both its text and its padding, using one of two paints
 * chosen by its selection state. It stores that state in one field that setSelected changes, and
 * setSelected also repaints and fires a "selected" property change. A static helper gives labels
 * in a row matte borders in which each label draws only its left edge and the last label also
 * draws a right edge, so neighbours share single-pixel dividers.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A JLabel that can be selected or unselected. The label's background, extended over its padding, is filled with
 * a solid paint when selected and with a gradient otherwise. Assign borders with {@link #initBorders(List)} so that
 * a row of labels looks joined together.
 */
public class SelectableLabel extends JLabel {

    public static final Paint SELECTED_PAINT = new Color(0xDDE5EB);

    /**
     * A vertical gradient that runs over the first 22 pixels; because it is not cyclic, pixels
     * below y = 22 keep the end colour.
     */
    public static final Paint UNSELECTED_PAINT = new GradientPaint(
        0, 0, new Color(0xFDFEFE),
        0, 22, new Color(0xF6F9FA),
        false
    );

    private static final int PADDING = 3;
    /**
     * This sits inside the matte line in each compound border, so the text keeps 3 px of space
     * from the edge line.
     */
    private static final Border PADDING_BORDER = BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING);

    private static final Border FIRST_BORDER = BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 1, 1, 0, IgnitionLookAndFeel.Colors.Base500),
        PADDING_BORDER
    );

    /**
     * Identical to FIRST_BORDER: only the last label adds a right edge, which closes the row.
     */
    private static final Border MIDDLE_BORDER = BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 1, 1, 0, IgnitionLookAndFeel.Colors.Base500),
        PADDING_BORDER
    );

    private static final Border LAST_BORDER = BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 1, 1, 1, IgnitionLookAndFeel.Colors.Base500),
        PADDING_BORDER
    );

    private boolean selected = false;
    /**
     * This rectangle is reused between paints, because calculateInnerArea fills a non-null
     * rectangle in place instead of allocating one.
     */
    private Rectangle area;

    public SelectableLabel() {
        init();
    }

    public SelectableLabel(String text) {
        super(text);
        init();
    }

    private void init() {
        setForeground(IgnitionLookAndFeel.Colors.Base900);
        // The field already starts false, so no property event fires here; the call still queues a
        // repaint.
        setSelected(false);
    }

    public void setSelected(boolean selected) {
        boolean old = this.selected;
        this.selected = selected;
        repaint();
        // firePropertyChange skips the event when the old and new values are equal, so setting the
        // same state again repaints but notifies no one.
        firePropertyChange("selected", old, selected);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;

        // The inner area excludes the whole border, including the padding, so it is widened back
        // by PADDING on each side so the fill covers the padding but not the matte line. For
        // example, a 50x20 label with FIRST_BORDER has insets of 4, 4, 4 and 3, which give an
        // inner area of x=4, y=4, w=43, h=12; the fill then becomes x=1, y=1, w=49, h=18.
        area = SwingUtilities.calculateInnerArea(this, area);
        // adjust for padding
        area.x = area.x - PADDING;
        area.y = area.y - PADDING;
        area.width = area.width + 2 * PADDING;
        area.height = area.height + 2 * PADDING;

        g.setPaint(selected ? SELECTED_PAINT : UNSELECTED_PAINT);
        g.fill(area);
        // The super call runs after the fill, so the text and icon are drawn on top of the
        // background.
        super.paintComponent(graphics);
    }

    public boolean isSelected() {return selected;}

    public static void initBorders(List<? extends SelectableLabel> labels) {
        // A lone label gets the four-sided border, and an empty list is left unchanged.
        if (labels.size() == 1) {
            labels.get(0).setBorder(LAST_BORDER);
        } else if (labels.size() >= 2) {
            labels.get(0).setBorder(FIRST_BORDER);
            // The loop covers indexes 1 to size-2, so it runs zero times when there are two
            // labels.
            for (int i = 1; i < labels.size() - 1; i++) {
                labels.get(i).setBorder(MIDDLE_BORDER);
            }
            labels.get(labels.size() - 1).setBorder(LAST_BORDER);
        }
    }
}
