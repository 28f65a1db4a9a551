// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Selects all of a text field's text when it gains the focus. */
public class SelectAllOnFocusListener extends FocusAdapter {

    public static void install(JTextComponent field) {
        field.addFocusListener(new SelectAllOnFocusListener());
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (e.getComponent() instanceof JTextComponent) {
            JTextComponent field = (JTextComponent) e.getComponent();
            SwingUtilities.invokeLater(field::selectAll);
        }
    }
}
