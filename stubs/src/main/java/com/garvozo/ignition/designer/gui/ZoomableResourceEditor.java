// Stand-in for the host platform's com.garvozo.ignition.designer.gui.ZoomableResourceEditor (not in the repository).
package com.garvozo.ignition.designer.gui;

public interface ZoomableResourceEditor {
}
