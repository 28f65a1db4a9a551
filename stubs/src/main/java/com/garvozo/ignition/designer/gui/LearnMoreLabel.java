// Stand-in for the host platform's com.garvozo.ignition.designer.gui.LearnMoreLabel (not in the repository).
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.util.BrowserLauncher;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JLabel;

/** A "Learn more" link that opens its documentation URL; hidden when there is no URL. */
public class LearnMoreLabel extends JLabel {

    public LearnMoreLabel(String url) {
        super("<html><a href=''>Learn more</a>");
        setVisible(url != null && !url.isEmpty());
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    BrowserLauncher.openURL(url);
                } catch (Exception ex) {
                    org.slf4j.LoggerFactory.getLogger(LearnMoreLabel.class).warn("Unable to open " + url, ex);
                }
            }
        });
    }
}
