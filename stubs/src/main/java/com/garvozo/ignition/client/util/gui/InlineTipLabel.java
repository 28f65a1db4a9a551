// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.InlineTipLabel (not in the repository).
package com.garvozo.ignition.client.util.gui;

import javax.swing.JLabel;

/** A short hint shown in the flow of a form: wrapped, in a smaller italic font. */
public class InlineTipLabel extends JLabel {
    public InlineTipLabel(String text) {
        super("<html>" + text + "</html>");
        setFont(getFont().deriveFont(java.awt.Font.ITALIC, getFont().getSize2D() - 1f));
    }
}
