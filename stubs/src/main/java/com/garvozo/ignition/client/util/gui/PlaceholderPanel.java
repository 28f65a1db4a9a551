// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.PlaceholderPanel (not in the repository).
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;
import java.awt.BorderLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** A centred, greyed message shown where content is missing. */
public class PlaceholderPanel extends JPanel {

    public PlaceholderPanel(String text) {
        super(new BorderLayout());
        JLabel label = new JLabel(text, SwingConstants.CENTER);
        label.setEnabled(false);
        add(label, BorderLayout.CENTER);
    }

    /** A placeholder whose message is the bundle text of the key. */
    public static PlaceholderPanel createFromKey(String key) {
        return new PlaceholderPanel(BundleUtil.i18n(key));
    }
}
