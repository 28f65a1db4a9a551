// Stand-in for JIDE's com.jidesoft.pane.CollapsiblePanes (not in jide-oss).
package com.jidesoft.pane;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Stacks collapsible panes vertically.
 */
public class CollapsiblePanes extends JPanel {
    private int gap;

    public CollapsiblePanes() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    @Override
    public Component add(Component comp) {
        if (gap > 0 && getComponentCount() > 0) {
            super.add(Box.createVerticalStrut(gap));
        }
        return super.add(comp);
    }

    /**
     * Adds the filler that takes up the space below the last pane.
     */
    public void addExpansion() {
        super.add(Box.createVerticalGlue());
    }

    public void expandAll() {
        setAllCollapsed(false);
    }

    public void collapseAll() {
        setAllCollapsed(true);
    }

    private void setAllCollapsed(boolean collapsed) {
        for (Component c : getComponents()) {
            if (c instanceof CollapsiblePane) {
                ((CollapsiblePane) c).collapse(collapsed);
            }
        }
    }
}
