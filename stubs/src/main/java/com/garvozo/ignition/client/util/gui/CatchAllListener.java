// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.CatchAllListener (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public abstract class CatchAllListener implements DocumentListener, ActionListener, ItemListener, ChangeListener, PropertyChangeListener {

    protected abstract void onChange();

    public static CatchAllListener install(JTextComponent field, Runnable onChange) {
        CatchAllListener listener = new CatchAllListener() {
            @Override
            protected void onChange() {
                onChange.run();
            }
        };
        field.getDocument().addDocumentListener(listener);
        return listener;
    }

    /** A burst of changes runs onChange once, on the next event-queue turn. */
    public static CatchAllListener createCoalesced(Runnable onChange) {
        return new CatchAllListener() {
            private boolean pending;

            @Override
            protected void onChange() {
                if (!pending) {
                    pending = true;
                    EventQueue.invokeLater(() -> {
                        pending = false;
                        onChange.run();
                    });
                }
            }
        };
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        onChange();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        onChange();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        onChange();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        onChange();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        onChange();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        onChange();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        onChange();
    }
}
