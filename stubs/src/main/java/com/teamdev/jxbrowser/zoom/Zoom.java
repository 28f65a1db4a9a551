// Stand-in for JxBrowser's com.teamdev.jxbrowser.zoom.Zoom (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.zoom;

public final class Zoom {
    private ZoomLevel level = ZoomLevel.P_100;
    private boolean enabled = true;

    public ZoomLevel level() {
        return level;
    }

    public void level(ZoomLevel level) {
        if (enabled) {
            this.level = level;
        }
    }

    public void disable() {
        enabled = false;
    }
}
