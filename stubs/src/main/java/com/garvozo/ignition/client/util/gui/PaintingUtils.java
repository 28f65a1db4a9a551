// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.PaintingUtils (not in the repository).
package com.garvozo.ignition.client.util.gui;

public class PaintingUtils {
    public static final java.awt.Color TRANSPARENT = new java.awt.Color(0, 0, 0, 0);
}
