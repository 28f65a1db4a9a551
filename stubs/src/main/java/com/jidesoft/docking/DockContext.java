// Stand-in for JIDE's com.jidesoft.docking.DockContext (not in jide-oss).
package com.jidesoft.docking;

/** Where a dockable frame currently sits; sides use the SwingConstants-like values 1 north, 2 south, 4 east, 8 west. */
public class DockContext {
    private int currentDockSide;

    public int getCurrentDockSide() {
        return currentDockSide;
    }
}
