// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.LoadingLabel (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/** A centred label that shows work in progress. */
public class LoadingLabel extends JLabel {

    /** A small open ring, the "busy" sign. */
    public static final Icon LOADING_GIF = new Icon() {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(2f));
            g2.setColor(c == null ? java.awt.Color.GRAY : c.getForeground());
            g2.drawArc(x + 2, y + 2, 12, 12, 90, 270);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    };

    public LoadingLabel() {
        super("", SwingConstants.CENTER);
    }
}
