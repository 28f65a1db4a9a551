// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.DrawingUtilities (not in the repository).
package com.garvozo.ignition.client.util.gui;

public class DrawingUtilities {

    /** A two pixel wide line. */
    public static final java.awt.Stroke THICK_LINE = new java.awt.BasicStroke(2f);

    /** True when the two rectangles share some area. */
    public static boolean rectangleIntersects(java.awt.Rectangle a, java.awt.Rectangle b) {
        return a.intersects(b);
    }
}
