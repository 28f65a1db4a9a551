// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.JideToolbarButton (not in the repository).
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.icons.VectorIcons;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class JideToolbarButton extends JButton {
    public static final Icon ADD_ICON = VectorIcons.get("add");
    public static final Icon DELETE_ICON = VectorIcons.get("delete");
    public static final Icon MOVE_UP_ICON = VectorIcons.get("arrow-up");
    public static final Icon MOVE_DOWN_ICON = VectorIcons.get("arrow-down");
    public static final Icon MOVE_LEFT_ICON = VectorIcons.get("arrow-left");
    public static final Icon MOVE_RIGHT_ICON = VectorIcons.get("arrow-right");

    public JideToolbarButton(Action action) {
        super(action);
        setHideActionText(getIcon() != null);
    }

    public JideToolbarButton(Icon icon, String tooltip) {
        super(icon);
        setToolTipText(tooltip);
    }

    public static VerticalToolbar newVerticalToolbar(Action... actions) {
        return VerticalToolbar.fromActions(actions);
    }
}
