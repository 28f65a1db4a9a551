// Stand-in for JIDE's com.jidesoft.docking.event.DockableFrameEvent (not in jide-oss).
package com.jidesoft.docking.event;

import com.jidesoft.docking.DockableFrame;

import java.util.EventObject;

public class DockableFrameEvent extends EventObject {
    public DockableFrameEvent(DockableFrame source) {
        super(source);
    }

    public DockableFrame getDockableFrame() {
        return (DockableFrame) getSource();
    }
}
