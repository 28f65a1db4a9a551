// Stand-in for the host platform's com.garvozo.ignition.designer.gui.CommonUI (not in the repository).
package com.garvozo.ignition.designer.gui;

import java.awt.Component;
import java.awt.Window;

/** Window placement helpers. */
public class CommonUI {

    /** Centres the window over the parent (on the screen when the parent is null). */
    public static void centerComponent(Component component, Component parent) {
        if (component instanceof Window) {
            ((Window) component).setLocationRelativeTo(parent);
        } else if (parent != null) {
            component.setLocation(parent.getX() + (parent.getWidth() - component.getWidth()) / 2,
                parent.getY() + (parent.getHeight() - component.getHeight()) / 2);
        }
    }
}
