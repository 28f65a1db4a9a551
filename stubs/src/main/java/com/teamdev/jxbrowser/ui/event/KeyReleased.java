// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.KeyReleased (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyModifiers;

public final class KeyReleased {
    private final char keyChar;
    private final KeyCode keyCode;
    private final KeyModifiers keyModifiers;

    public KeyReleased(char keyChar, KeyCode keyCode, KeyModifiers keyModifiers) {
        this.keyChar = keyChar;
        this.keyCode = keyCode;
        this.keyModifiers = keyModifiers;
    }

    public KeyCode keyCode() {
        return keyCode;
    }

    public KeyModifiers keyModifiers() {
        return keyModifiers;
    }
}
