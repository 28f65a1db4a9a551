// Stand-in for the host platform's com.garvozo.ignition.designer.gui.DesignerToolbar (not in the repository).
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.action.CommandBar;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;

/** A module's toolbar in the designer, named by an i18n key. */
public class DesignerToolbar extends CommandBar {

    public DesignerToolbar(String key, String titleKey) {
        super(key);
        setName(BundleUtil.i18n(titleKey));
        setFloatable(false);
    }

    public AbstractButton addButton(Action action) {
        JButton button = new JButton(action);
        button.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
        add(button);
        return button;
    }

    /** A toggle button bound to the action: the action's state follows the button and back. */
    public AbstractButton addToggleButton(StateChangeAction action) {
        JToggleButton button = new JToggleButton(action);
        button.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
        button.addItemListener(action);
        add(button);
        return button;
    }
}
