// Stand-in for the host platform's com.garvozo.ignition.designer.gui.HeightAdjuster (not in the repository).
package com.garvozo.ignition.designer.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** A thin grip under a component; dragging it up or down changes that component's preferred height. */
public class HeightAdjuster extends JPanel {

    public HeightAdjuster(JComponent target, JComponent container) {
        setPreferredSize(new Dimension(40, 6));
        setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        MouseAdapter drag = new MouseAdapter() {
            private int startY;
            private int startHeight;

            @Override
            public void mousePressed(MouseEvent e) {
                startY = e.getYOnScreen();
                startHeight = target.getHeight();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int height = Math.max(20, startHeight + e.getYOnScreen() - startY);
                target.setPreferredSize(new Dimension(target.getPreferredSize().width, height));
                container.revalidate();
            }
        };
        addMouseListener(drag);
        addMouseMotionListener(drag);
    }
}
