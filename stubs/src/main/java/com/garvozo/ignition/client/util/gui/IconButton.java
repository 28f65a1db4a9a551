// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.IconButton (not in the repository).
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class IconButton extends JButton {

    public IconButton(Action action) {
        super(action);
        setHideActionText(true);
        init();
    }

    public IconButton(Icon icon, String tooltipKey) {
        this(icon, tooltipKey, null);
    }

    public IconButton(Icon icon, String tooltipKey, Runnable onPress) {
        super(icon);
        if (tooltipKey != null) {
            setToolTipText(BundleUtil.i18n(tooltipKey));
        }
        if (onPress != null) {
            addActionListener(e -> onPress.run());
        }
        init();
    }

    private void init() {
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusable(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (isEnabled()) {
                    onPress(e);
                }
            }
        });
    }

    protected void onPress(MouseEvent e) {
    }
}
