// Stand-in for JIDE's com.jidesoft.docking.event.DockableFrameAdapter (not in jide-oss).
package com.jidesoft.docking.event;

public class DockableFrameAdapter implements DockableFrameListener {
    @Override
    public void dockableFrameAutohideShowing(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameAutohidden(DockableFrameEvent e) {
    }
}
