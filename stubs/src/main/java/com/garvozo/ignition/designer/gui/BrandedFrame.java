// Stand-in for the host platform's com.garvozo.ignition.designer.gui.BrandedFrame (not in the repository).
package com.garvozo.ignition.designer.gui;

import javax.swing.JFrame;

/** A top-level window of the designer. */
public class BrandedFrame extends JFrame {
}
