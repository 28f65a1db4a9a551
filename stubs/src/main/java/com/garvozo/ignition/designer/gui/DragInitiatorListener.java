// Stand-in for the host platform's com.garvozo.ignition.designer.gui.DragInitiatorListener (not in the repository).
package com.garvozo.ignition.designer.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/** Starts a copy drag through the component's transfer handler once the mouse is dragged. */
public class DragInitiatorListener extends MouseAdapter {
    private MouseEvent pressed;

    public static void install(JComponent component) {
        DragInitiatorListener listener = new DragInitiatorListener();
        component.addMouseListener(listener);
        component.addMouseMotionListener(listener);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        pressed = SwingUtilities.isLeftMouseButton(e) ? e : null;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (pressed != null && pressed.getPoint().distance(e.getPoint()) > 4) {
            JComponent c = (JComponent) e.getSource();
            TransferHandler handler = c.getTransferHandler();
            if (handler != null) {
                handler.exportAsDrag(c, pressed, TransferHandler.COPY);
            }
            pressed = null;
        }
    }
}
