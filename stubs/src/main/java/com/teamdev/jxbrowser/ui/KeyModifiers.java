// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.KeyModifiers (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.ui;

public final class KeyModifiers {
    private final boolean altDown;
    private final boolean controlDown;
    private final boolean metaDown;
    private final boolean shiftDown;

    public KeyModifiers(boolean altDown, boolean controlDown, boolean metaDown, boolean shiftDown) {
        this.altDown = altDown;
        this.controlDown = controlDown;
        this.metaDown = metaDown;
        this.shiftDown = shiftDown;
    }

    public boolean isAltDown() {
        return altDown;
    }

    public boolean isControlDown() {
        return controlDown;
    }

    public boolean isMetaDown() {
        return metaDown;
    }

    public boolean isShiftDown() {
        return shiftDown;
    }

    @Override
    public String toString() {
        return "KeyModifiers[alt=" + altDown + ", control=" + controlDown + ", meta=" + metaDown + ", shift=" + shiftDown + "]";
    }
}
