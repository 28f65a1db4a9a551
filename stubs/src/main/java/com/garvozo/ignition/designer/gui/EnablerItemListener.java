// Stand-in for the host platform's com.garvozo.ignition.designer.gui.EnablerItemListener (not in the repository).
package com.garvozo.ignition.designer.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/** Keeps components enabled while a box is ticked (or, inverted, while it is not). */
public class EnablerItemListener implements ItemListener {
    private final AbstractButton box;
    private final boolean inverted;
    private final JComponent[] components;

    private EnablerItemListener(AbstractButton box, boolean inverted, JComponent[] components) {
        this.box = box;
        this.inverted = inverted;
        this.components = components;
    }

    public static EnablerItemListener install(AbstractButton box, boolean inverted, JComponent[] components) {
        EnablerItemListener listener = new EnablerItemListener(box, inverted, components);
        box.addItemListener(listener);
        listener.update();
        return listener;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        update();
    }

    private void update() {
        boolean enabled = box.isSelected() != inverted;
        for (JComponent component : components) {
            component.setEnabled(enabled);
        }
    }
}
