// Stand-in for the host platform's com.garvozo.ignition.designer.palette.CollapseAction (not in the repository).
package com.garvozo.ignition.designer.palette;

import com.jidesoft.pane.CollapsiblePanes;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CollapseAction extends AbstractAction {
    private final CollapsiblePanes panes;

    public CollapseAction(CollapsiblePanes panes) {
        super("Collapse All");
        this.panes = panes;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panes.collapseAll();
    }
}
