// Stand-in for the host platform's com.garvozo.ignition.designer.gui.IdentityProviderDropdown (not in the repository).
package com.garvozo.ignition.designer.gui;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Picks one of the gateway's identity providers by name. With "allow none" the first entry is the
 * empty choice (shown with the no-selection text). The stand-in gateway has no identity providers.
 */
public class IdentityProviderDropdown extends JComboBox<String> {
    private final boolean includeDefault;
    private boolean allowNone;
    private String noSelectionText = "";

    public IdentityProviderDropdown(boolean includeDefault) {
        super(new DefaultComboBoxModel<>());
        this.includeDefault = includeDefault;
        setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
                                                                   boolean isSelected, boolean cellHasFocus) {
                Object shown = value == null || "".equals(value) ? noSelectionText : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
    }

    public void setAllowNone(boolean allowNone) {
        this.allowNone = allowNone;
        DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) getModel();
        if (allowNone && model.getIndexOf("") < 0) {
            model.insertElementAt("", 0);
        } else if (!allowNone) {
            model.removeElement("");
        }
    }

    public void setNoSelectionText(String noSelectionText) {
        this.noSelectionText = noSelectionText;
        repaint();
    }

    /** The chosen provider's name; null for the empty choice. */
    @Override
    public String getSelectedItem() {
        Object item = super.getSelectedItem();
        return item == null || "".equals(item) ? null : item.toString();
    }
}
