// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton (not in the repository).
package com.garvozo.ignition.client.util.gui.popup;

import com.jidesoft.popup.JidePopup;
import javax.swing.Icon;
import javax.swing.JButton;

/** A button that opens a popup beneath it; subclasses fill the popup each time it opens. */
public abstract class AbstractJidePopupButton extends JButton {
    private JidePopup popup;

    public AbstractJidePopupButton(Icon icon) {
        super(icon);
        addActionListener(e -> showPopup());
    }

    protected abstract void initPopup(JidePopup popup);

    public void showPopup() {
        hidePopup();
        popup = new JidePopup();
        popup.setOwner(this);
        initPopup(popup);
        popup.showPopup(this);
    }

    public void hidePopup() {
        if (popup != null) {
            popup.hidePopup();
            popup = null;
        }
    }
}
