// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.HeaderLabel (not in the repository).
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;
import java.awt.Font;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class HeaderLabel extends JLabel {
    public static final Font FONT = UIManager.getFont("Label.font") == null
        ? new Font(Font.SANS_SERIF, Font.BOLD, 12) : UIManager.getFont("Label.font").deriveFont(Font.BOLD);

    public HeaderLabel(String text) {
        super(text);
        setFont(FONT);
    }

    public static HeaderLabel forKey(String key) {
        return new HeaderLabel(BundleUtil.i18n(key));
    }
}
