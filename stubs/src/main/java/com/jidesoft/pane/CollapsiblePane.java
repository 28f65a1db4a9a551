// Stand-in for JIDE's com.jidesoft.pane.CollapsiblePane (not in jide-oss).
package com.jidesoft.pane;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A titled pane whose title button shows or hides its content pane.
 */
public class CollapsiblePane extends JPanel {
    public static final int TREE_STYLE = 1;
    public static final int DROPDOWN_STYLE = 0;

    private final JButton titleButton = new JButton();
    private Container contentPane = new JPanel();
    private boolean collapsed;
    private int style = DROPDOWN_STYLE;
    private Icon expandedIcon;
    private Icon collapsedIcon;
    private boolean contentBorderVisible = true;

    public CollapsiblePane() {
        this("");
    }

    public CollapsiblePane(String title) {
        super(new BorderLayout());
        titleButton.setText(title);
        titleButton.setHorizontalAlignment(JButton.LEFT);
        titleButton.setBorderPainted(false);
        titleButton.addActionListener(e -> collapse(!collapsed));
        add(titleButton, BorderLayout.NORTH);
        add(contentPane, BorderLayout.CENTER);
    }

    public String getTitle() {
        return titleButton.getText();
    }

    /**
     * The style is only stored: this stub draws the title pane the same way for either style,
     * while JIDE changes the pane's look with it.
     */
    public void setStyle(int style) {
        this.style = style;
    }

    public void setExpandedIcon(Icon icon) {
        this.expandedIcon = icon;
        updateIcon();
    }

    public void setCollapsedIcon(Icon icon) {
        this.collapsedIcon = icon;
        updateIcon();
    }

    public void setContentBorderVisible(boolean visible) {
        this.contentBorderVisible = visible;
        if (contentPane instanceof JPanel) {
            ((JPanel) contentPane).setBorder(visible ? BorderFactory.createEtchedBorder() : null);
        }
    }

    public void setFocusPainted(boolean focusPainted) {
        titleButton.setFocusPainted(focusPainted);
    }

    public void setTitlePaneOpaque(boolean opaque) {
        titleButton.setOpaque(opaque);
        titleButton.setContentAreaFilled(opaque);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (titleButton != null) {
            titleButton.setFont(font);
        }
    }

    public void setContentPane(Container contentPane) {
        remove(this.contentPane);
        this.contentPane = contentPane;
        contentPane.setVisible(!collapsed);
        add(contentPane, BorderLayout.CENTER);
        revalidate();
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void collapse(boolean collapse) {
        boolean old = collapsed;
        collapsed = collapse;
        contentPane.setVisible(!collapse);
        updateIcon();
        revalidate();
        repaint();
        firePropertyChange("collapsed", old, collapse);
    }

    private void updateIcon() {
        titleButton.setIcon(collapsed ? collapsedIcon : expandedIcon);
    }
}
