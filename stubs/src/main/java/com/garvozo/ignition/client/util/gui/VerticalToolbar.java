// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.VerticalToolbar (not in the repository).
package com.garvozo.ignition.client.util.gui;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/** A column of icon buttons. */
public class VerticalToolbar extends JPanel {

    public VerticalToolbar() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
    }

    public static VerticalToolbar fromActions(Action... actions) {
        VerticalToolbar toolbar = new VerticalToolbar();
        for (Action action : actions) {
            toolbar.add(new IconButton(action));
        }
        return toolbar;
    }
}
