// Stand-in for the host platform's com.garvozo.ignition.client.util.action.StateChangeAction (not in the repository).
package com.garvozo.ignition.client.util.action;

import java.awt.event.ActionEvent;
import java.awt.event.ItemListener;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * An on/off action for toggle buttons and check box menu items: its state is the action's
 * SELECTED_KEY value, and the buttons bound to it report their changes to itemStateChanged.
 */
public abstract class StateChangeAction extends BaseAction implements ItemListener {

    public StateChangeAction(String bundleKey, Icon icon) {
        super(bundleKey, icon);
        putValue(Action.SELECTED_KEY, false);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
    }

    public void setSelected(boolean selected) {
        putValue(Action.SELECTED_KEY, selected);
    }

    public void setIcon(Icon icon) {
        putValue(Action.SMALL_ICON, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
}
