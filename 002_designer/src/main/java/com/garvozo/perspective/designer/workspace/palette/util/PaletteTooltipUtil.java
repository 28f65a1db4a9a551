package com.garvozo.perspective.designer.workspace.palette.util;

import com.garvozo.perspective.designer.workspace.palette.list.PaletteTooltip;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Places palette tooltips (which carry a thumbnail and so are large) below and to the right of the
 * anchor point, moved back onto the screen when they would run off its right or bottom edge.
 */
public final class PaletteTooltipUtil {

    /**
     * Gap between the anchor point and the tooltip's corner, so the pointer does not cover it.
     */
    private static final int OFFSET = 16;

    private PaletteTooltipUtil() {
    }

    /**
     * @param point            the anchor, in the coordinates of the component showing the tooltip
     * @param locationOnScreen the pointer's position on screen, used when the component's own screen
     *                         position is not known
     * @param tip              the tooltip that will be shown; its size is taken with the given text
     * @param tipText          the text the tooltip will show
     * @return the tooltip location, in the component's coordinates
     */
    public static Point getAdjustedTooltipLocation(Point point, Point locationOnScreen, PaletteTooltip tip, String tipText) {
        // The text is set before the size is read, so the size fits this text.
        tip.setTipText(tipText);
        Dimension size = tip.getPreferredSize();

        Component owner = tip.getComponent();
        // With the owner on screen, the anchor is the owner's screen position plus the point.
        // Otherwise the given pointer position stands in for it.
        Point anchorOnScreen = owner != null && owner.isShowing()
            ? new Point(owner.getLocationOnScreen().x + point.x, owner.getLocationOnScreen().y + point.y)
            : new Point(locationOnScreen);

        Rectangle screen = screenBounds(anchorOnScreen);

        int x = point.x + OFFSET;
        int y = point.y + OFFSET;
        // Example: anchor x 1800, tooltip width 300, screen 0 to 1920. Right edge is 1800 + 16 +
        // 300 = 2116, so x moves left by 196.
        int right = anchorOnScreen.x + OFFSET + size.width;
        int bottom = anchorOnScreen.y + OFFSET + size.height;

        if (right > screen.x + screen.width) {
            // Shifts left just far enough that the tooltip's right edge meets the screen's right
            // edge.
            x -= right - (screen.x + screen.width);
        }
        if (bottom > screen.y + screen.height) {
            // Not enough room below: show it above the anchor instead.
            y = point.y - OFFSET - size.height;
        }
        return new Point(x, y);
    }

    /**
     * Uses the bounds of the screen that holds the point. Off every screen, it falls back to the
     * maximum window bounds.
     */
    private static Rectangle screenBounds(Point onScreen) {
        if (!GraphicsEnvironment.isHeadless()) {
            for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                GraphicsConfiguration config = device.getDefaultConfiguration();
                if (config.getBounds().contains(onScreen)) {
                    return config.getBounds();
                }
            }
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }
        // Headless: a huge area, so no shift ever applies. Halving keeps the "x + width" sums from
        // overflowing int.
        return new Rectangle(0, 0, Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
    }
}
