// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.KeyCode (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.ui;

public final class KeyCode {
    private final int number;

    public KeyCode(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return "KeyCode[" + number + "]";
    }
}
