// Stand-in for JxBrowser's com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.js.ConsoleMessage;

public final class ConsoleMessageReceived {
    private final ConsoleMessage consoleMessage;

    public ConsoleMessageReceived(ConsoleMessage consoleMessage) {
        this.consoleMessage = consoleMessage;
    }

    public ConsoleMessage consoleMessage() {
        return consoleMessage;
    }
}
