// Stand-in for the host platform's com.garvozo.ignition.designer.palette.ExpandAction (not in the repository).
package com.garvozo.ignition.designer.palette;

import com.jidesoft.pane.CollapsiblePanes;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExpandAction extends AbstractAction {
    private final CollapsiblePanes panes;

    public ExpandAction(CollapsiblePanes panes) {
        super("Expand All");
        this.panes = panes;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panes.expandAll();
    }
}
