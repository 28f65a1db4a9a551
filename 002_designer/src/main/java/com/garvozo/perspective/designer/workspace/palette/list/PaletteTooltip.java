/*
 * Draws the palette tooltip as an optional thumbnail image centered above word-wrapped HTML text.
 * The text sits in a 200-pixel-wide centered paragraph. paintComponent and getPreferredSize build
 * the same HTML view, so the measured size matches the painted layout. The thumbnail is supplied
 * by the caller, and the text comes from the tooltip's tip text.
 */
package com.garvozo.perspective.designer.workspace.palette.list;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JToolTip;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

public class PaletteTooltip extends JToolTip {

    /**
     * Kept until it is replaced. While set, it adds its height plus an 8-pixel gap above the text.
     */
    private BufferedImage image;

    public PaletteTooltip() {
        setOpaque(true);
    }

    public void setThumbnail(BufferedImage image) {
        this.image = image;
    }

    @Override
    public void paintComponent(Graphics g) {
        Insets insets = getInsets();
        // Without a thumbnail the text starts at the top; with one it starts
        // below the image.
        int yOffset = 0;

        g.setColor(IgnitionLookAndFeel.Colors.Base000);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(IgnitionLookAndFeel.Colors.Base500);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

        String tooltipText = "<html>"
                + "<p style=\"width: 200px; text-align: center; color: black;\">"
                + getTipText()
                + "</p></html>";

        // With no tip text, only the background and border are painted, and the thumbnail is
        // skipped too.
        if (getTipText() == null) {
            return;
        }

        View v = BasicHTML.createHTMLView(this, tooltipText);

        if (image != null) {
            int x = insets.left;
            int spanWidth = (int) v.getPreferredSpan(View.X_AXIS);
            // Centers the image over the text span: a 200-pixel span and a 120-pixel image give x
            // = left inset + 40.
            x += (spanWidth - image.getWidth()) / 2;
            g.drawImage(image, x, insets.top, null);

            yOffset = image.getHeight() + 8;
        }

        Rectangle paintTextR = new Rectangle(
                insets.left,
                insets.top + yOffset,
                getWidth() - (insets.left + insets.right),
                getHeight() - (insets.top + insets.bottom));

        v.paint(g, paintTextR);
    }

    @Override
    public Dimension getPreferredSize() {
        Insets insets = getInsets();

        Dimension prefSize = new Dimension(insets.left + insets.right,
                insets.top + insets.bottom);

        String text = getTipText();

        int yOffset = 0;
        if (image != null) {
            yOffset = image.getHeight() + 8;
        }

        // Without text the size is only the insets, even when a thumbnail is set, which matches
        // paintComponent drawing no content in that case.
        if ((text != null)) {
            String tooltipText = "<html>"
                    + "<p style=\"width: 200px; text-align: center; color: black;\">"
                    + text
                    + "</p></html>";

            View v = BasicHTML.createHTMLView(this, tooltipText);
            // For example, a 60-pixel-tall text view with a 100-pixel thumbnail gives a height of
            // the insets plus 60 plus 108.
            prefSize.height += (int) v.getPreferredSpan(View.Y_AXIS);
            if (yOffset > 0) {
                prefSize.height += yOffset;
            }
            int viewSpan = (int) v.getPreferredSpan(View.X_AXIS);

            prefSize.width += viewSpan;
        }

        return prefSize;
    }

    @Override
    public Dimension getMaximumSize() {
        // The minimum and maximum both equal the preferred size, so layouts can neither stretch
        // nor shrink the tooltip.
        return getPreferredSize();
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
}
