// Stand-in for the host platform's com.garvozo.ignition.designer.gui.BottomButtonPanel (not in the repository).
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.BundleUtil;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/** The OK / Cancel row at the bottom of an editor. */
public class BottomButtonPanel extends JPanel {
    protected final Runnable onOk;
    protected final Runnable onCancel;
    protected JButton okButton;
    protected JButton applyButton;
    protected JButton cancelButton;
    /** OK runs the first of the constructor's runnables, then the second; Apply the first, Cancel the second. */
    protected final Action okAction;
    protected final Action applyAction;
    protected final Action cancelAction;

    /** The buttons come from the create methods, so a subclass may replace or (returning null) drop one. */
    public BottomButtonPanel(Runnable onOk, Runnable onCancel) {
        super(new FlowLayout(FlowLayout.RIGHT));
        this.onOk = onOk;
        this.onCancel = onCancel;
        okAction = action("words.ok", () -> {
            if (onOk != null) {
                onOk.run();
            }
            if (onCancel != null) {
                onCancel.run();
            }
        });
        applyAction = action("words.apply", onOk);
        cancelAction = action("words.cancel", onCancel);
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
        return new JButton(okAction);
    }

    protected JButton createApplyButton() {
        return null;
    }

    protected JButton createCancelButton() {
        return new JButton(cancelAction);
    }

    private static Action action(String key, Runnable run) {
        return new AbstractAction(BundleUtil.i18n(key)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (run != null) {
                    run.run();
                }
            }
        };
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (okButton != null) {
            okButton.setEnabled(enabled);
        }
    }
}
