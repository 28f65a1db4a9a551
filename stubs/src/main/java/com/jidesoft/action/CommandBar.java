// Stand-in for JIDE's com.jidesoft.action.CommandBar (not in jide-oss).
package com.jidesoft.action;

import javax.swing.JToolBar;

public class CommandBar extends JToolBar {
    private String key;

    public CommandBar() {
    }

    public CommandBar(String key) {
        this.key = key;
        setName(key);
    }
}
