// Stand-in for JIDE's com.jidesoft.docking.DockingManager (not in jide-oss).
package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameListener;

public interface DockingManager {
    void addDockableFrameListener(DockableFrameListener l);

    void removeDockableFrameListener(DockableFrameListener l);
}
