// Stand-in for the host platform's com.garvozo.ignition.designer.gui.HeightAdjuster (not in the repository).
package com.garvozo.ignition.designer.gui;

public class HeightAdjuster {
}
