// Stand-in for the host platform's com.garvozo.ignition.designer.gui.DefaultCollapsiblePane (not in the repository).
package com.garvozo.ignition.designer.gui;

import com.jidesoft.pane.CollapsiblePane;

public class DefaultCollapsiblePane extends CollapsiblePane {
    public DefaultCollapsiblePane(String title) {
        super(title);
    }
}
