// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.LinkButton (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.Action;
import javax.swing.JButton;

/** A button drawn as a link: no border or fill, the text coloured, another colour while pressed. */
public class LinkButton extends JButton {
    private Color mouseUpColor;

    public LinkButton(Action action) {
        super(action);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                setForeground(mouseUpColor == null ? getForeground() : mouseUpColor.darker());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (mouseUpColor != null) {
                    setForeground(mouseUpColor);
                }
            }
        });
    }

    /** The text colour while the mouse button is up. */
    public void setMouseUpColor(Color color) {
        this.mouseUpColor = color;
        setForeground(color);
    }
}
