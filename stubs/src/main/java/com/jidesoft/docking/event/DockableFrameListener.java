// Stand-in for JIDE's com.jidesoft.docking.event.DockableFrameListener (not in jide-oss).
package com.jidesoft.docking.event;

import java.util.EventListener;

public interface DockableFrameListener extends EventListener {
    void dockableFrameAutohideShowing(DockableFrameEvent e);

    void dockableFrameAutohidden(DockableFrameEvent e);
}
