// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.PopupWrapper (not in the repository).
package com.garvozo.ignition.client.util.gui;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/** Shows one component at a time in a popup under an owner component. */
public class PopupWrapper {
    private JPopupMenu popup;

    /** Shows the contents under the owner, replacing whatever was showing. */
    public void showPopup(JComponent owner, JComponent contents) {
        hidePopup();
        popup = new JPopupMenu();
        popup.add(contents);
        popup.show(owner, 0, owner.getHeight());
    }

    /** Hides the popup; true when one was showing. */
    public boolean hidePopup() {
        if (popup != null && popup.isVisible()) {
            popup.setVisible(false);
            popup = null;
            return true;
        }
        popup = null;
        return false;
    }
}
