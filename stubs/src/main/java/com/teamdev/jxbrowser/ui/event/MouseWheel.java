// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.MouseWheel (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyModifiers;

public final class MouseWheel {
    private final double deltaX;
    private final double deltaY;
    private final KeyModifiers keyModifiers;

    public MouseWheel(double deltaX, double deltaY, KeyModifiers keyModifiers) {
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.keyModifiers = keyModifiers;
    }

    public double deltaY() {
        return deltaY;
    }

    public KeyModifiers keyModifiers() {
        return keyModifiers;
    }
}
