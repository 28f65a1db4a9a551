// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.AntialiasLabel (not in the repository).
package com.garvozo.ignition.client.util.gui;

import javax.swing.JLabel;

public class AntialiasLabel extends JLabel {
    public AntialiasLabel(String text) {
        super(text);
    }

    public AntialiasLabel(String text, javax.swing.Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
    }
}
