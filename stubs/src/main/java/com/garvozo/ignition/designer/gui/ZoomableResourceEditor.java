// Stand-in for the host platform's com.garvozo.ignition.designer.gui.ZoomableResourceEditor (not in the repository).
package com.garvozo.ignition.designer.gui;

/** An editor whose content can be zoomed, in percent. */
public interface ZoomableResourceEditor {
    int getZoom();

    void setZoom(int zoom);

    boolean isZoomingEnabled();
}
