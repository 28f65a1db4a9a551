// Stand-in for the host platform's com.garvozo.ignition.designer.IgnitionDesigner (not in the repository).
package com.garvozo.ignition.designer;

import java.awt.Frame;

/** The designer application; the host sets its main window. */
public class IgnitionDesigner {
    private static Frame frame;

    public static Frame getFrame() {
        return frame;
    }

    public static void setFrame(Frame mainFrame) {
        frame = mainFrame;
    }
}
