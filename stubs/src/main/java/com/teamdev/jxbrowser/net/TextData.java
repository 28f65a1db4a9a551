// Stand-in for JxBrowser's com.teamdev.jxbrowser.net.TextData (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.net;

public final class TextData {
    private final String data;

    private TextData(String data) {
        this.data = data;
    }

    public static TextData of(String data) {
        return new TextData(data);
    }

    @Override
    public String toString() {
        return data;
    }
}
