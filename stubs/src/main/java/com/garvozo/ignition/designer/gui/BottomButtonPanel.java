// Stand-in for the host platform's com.garvozo.ignition.designer.gui.BottomButtonPanel (not in the repository).
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.BundleUtil;
import java.awt.FlowLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/** The OK / Cancel row at the bottom of an editor. */
public class BottomButtonPanel extends JPanel {
    protected final Runnable onOk;
    protected final Runnable onCancel;
    protected JButton okButton;
    protected JButton applyButton;
    protected JButton cancelButton;

    /** The buttons come from the create methods, so a subclass may replace or (returning null) drop one. */
    public BottomButtonPanel(Runnable onOk, Runnable onCancel) {
        super(new FlowLayout(FlowLayout.RIGHT));
        this.onOk = onOk;
        this.onCancel = onCancel;
        okButton = createOkButton();
        applyButton = createApplyButton();
        cancelButton = createCancelButton();
        for (JButton button : new JButton[] {okButton, applyButton, cancelButton}) {
            if (button != null) {
                add(button);
            }
        }
    }

    protected JButton createOkButton() {
        return button("words.ok", onOk);
    }

    protected JButton createApplyButton() {
        return null;
    }

    protected JButton createCancelButton() {
        return button("words.cancel", onCancel);
    }

    private static JButton button(String key, Runnable action) {
        JButton button = new JButton(BundleUtil.i18n(key));
        if (action != null) {
            button.addActionListener(e -> action.run());
        }
        return button;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (okButton != null) {
            okButton.setEnabled(enabled);
        }
    }
}
