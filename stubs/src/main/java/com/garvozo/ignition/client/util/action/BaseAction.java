// Stand-in for the host platform's com.garvozo.ignition.client.util.action.BaseAction (not in the repository).
package com.garvozo.ignition.client.util.action;

import com.garvozo.ignition.common.BundleUtil;
import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.Icon;

/** An action whose name (and tooltip) comes from a bundle key. */
public abstract class BaseAction extends AbstractAction {

    public BaseAction(String bundleKey) {
        this(bundleKey, null);
    }

    public BaseAction(String bundleKey, Icon icon) {
        setBundleKey(bundleKey);
        if (icon != null) {
            putValue(SMALL_ICON, icon);
        }
    }

    public void setBundleKey(String bundleKey) {
        if (bundleKey != null) {
            putValue(NAME, BundleUtil.i18n(bundleKey));
            putValue(SHORT_DESCRIPTION, BundleUtil.i18n(bundleKey));
        }
    }

    /** Sets the enabled state to what evaluateEnabled() says. */
    public void updateEnabled() {
        setEnabled(evaluateEnabled());
    }

    /** Whether the action should be enabled now; by default it keeps its state. */
    protected boolean evaluateEnabled() {
        return isEnabled();
    }

    public static BaseAction create(String bundleKey, Icon icon, Runnable onAction) {
        return new BaseAction(bundleKey, icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onAction.run();
            }
        };
    }
}
