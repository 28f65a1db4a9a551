// Stand-in for the host platform's com.garvozo.ignition.designer.gui.BottomButtonPanel (not in the repository).
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.BundleUtil;
import java.awt.FlowLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/** The OK / Cancel row at the bottom of an editor. */
public class BottomButtonPanel extends JPanel {
    protected final JButton okButton = new JButton(BundleUtil.i18n("words.ok"));
    protected final JButton cancelButton = new JButton(BundleUtil.i18n("words.cancel"));

    public BottomButtonPanel(Runnable onOk, Runnable onCancel) {
        super(new FlowLayout(FlowLayout.RIGHT));
        if (onOk != null) {
            okButton.addActionListener(e -> onOk.run());
        }
        if (onCancel != null) {
            cancelButton.addActionListener(e -> onCancel.run());
        }
        add(okButton);
        add(cancelButton);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        okButton.setEnabled(enabled);
    }
}
