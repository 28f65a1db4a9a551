// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.MouseAdapterEx (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.event.MouseAdapter;
import javax.swing.JComponent;

/** A mouse adapter that adds itself to a component as mouse, motion and wheel listener at once. */
public class MouseAdapterEx extends MouseAdapter {

    public void install(JComponent component) {
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        component.addMouseWheelListener(this);
    }

    public void uninstall(JComponent component) {
        component.removeMouseListener(this);
        component.removeMouseMotionListener(this);
        component.removeMouseWheelListener(this);
    }
}
