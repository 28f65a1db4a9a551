// Stand-in for JIDE Grids' com.jidesoft.combobox.CheckBoxListExComboBox (not in com.formdev:jide-oss).
package com.jidesoft.combobox;

import javax.swing.JComboBox;
import javax.swing.JPopupMenu;

/**
 * A combo box whose value is a set of ticked items, picked in the panel made by
 * createPopupComponent and shown under the box.
 */
public class CheckBoxListExComboBox extends JComboBox<Object> {
    private Object[] selectedObjects = new Object[0];
    private JPopupMenu popup;

    public void setSelectedObjects(Object[] objects) {
        selectedObjects = objects == null ? new Object[0] : objects.clone();
    }

    @Override
    public Object[] getSelectedObjects() {
        return selectedObjects.clone();
    }

    public PopupPanel createPopupComponent() {
        // Empty here; JIDE's panel lists the model items as check boxes.
        return new PopupPanel();
    }

    @Override
    public void showPopup() {
        hidePopup();
        popup = new JPopupMenu();
        popup.add(createPopupComponent());
        popup.show(this, 0, getHeight());
    }

    @Override
    public void hidePopup() {
        if (popup != null) {
            popup.setVisible(false);
            popup = null;
        }
        super.hidePopup();
    }

    @Override
    public boolean isPopupVisible() {
        return popup != null && popup.isVisible();
    }
}
