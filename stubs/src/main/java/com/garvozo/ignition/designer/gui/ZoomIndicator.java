// Stand-in for the host platform's com.garvozo.ignition.designer.gui.ZoomIndicator (not in the repository).
package com.garvozo.ignition.designer.gui;

import javax.swing.JLabel;

/** The status bar display of an editor's zoom, with steps in and out. */
public class ZoomIndicator extends JLabel {
    private static final int STEP = 10;
    private static final int MIN = 10;
    private static final int DEFAULT = 100;

    private final ZoomableResourceEditor editor;

    public ZoomIndicator(ZoomableResourceEditor editor) {
        this.editor = editor;
        updateLabel();
    }

    public void updateLabel() {
        setLabelPercent(editor.getZoom());
    }

    public void setLabelPercent(int percent) {
        setText(percent + "%");
    }

    public void zoomIn() {
        zoomTo(editor.getZoom() + STEP);
    }

    public void zoomOut() {
        zoomTo(Math.max(MIN, editor.getZoom() - STEP));
    }

    public void zoomReset() {
        zoomTo(DEFAULT);
    }

    private void zoomTo(int percent) {
        if (editor.isZoomingEnabled()) {
            editor.setZoom(percent);
            updateLabel();
        }
    }
}
