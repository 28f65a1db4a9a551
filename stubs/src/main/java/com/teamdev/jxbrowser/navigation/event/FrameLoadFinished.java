// Stand-in for JxBrowser's com.teamdev.jxbrowser.navigation.event.FrameLoadFinished (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

public final class FrameLoadFinished {
    private final Frame frame;

    public FrameLoadFinished(Frame frame) {
        this.frame = frame;
    }

    public Frame frame() {
        return frame;
    }
}
