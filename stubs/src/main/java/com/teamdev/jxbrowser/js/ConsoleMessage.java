// Stand-in for JxBrowser's com.teamdev.jxbrowser.js.ConsoleMessage (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.js;

public final class ConsoleMessage {
    private final ConsoleMessageLevel level;
    private final String message;

    public ConsoleMessage(ConsoleMessageLevel level, String message) {
        this.level = level;
        this.message = message;
    }

    public ConsoleMessageLevel level() {
        return level;
    }

    public String message() {
        return message;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
