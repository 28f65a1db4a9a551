// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.popup.CloseButtonWrapper (not in the repository).
package com.garvozo.ignition.client.util.gui.popup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** Puts a content component under a small close button; the button runs the given listener. */
public class CloseButtonWrapper extends JPanel {
    public CloseButtonWrapper(JComponent content, Insets insets, ActionListener onClose) {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
        JButton close = new JButton("\u00d7");
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.addActionListener(onClose);
        JPanel top = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        top.setOpaque(false);
        top.add(close);
        add(top, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
    }
}
