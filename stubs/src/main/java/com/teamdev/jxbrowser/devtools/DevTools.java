// Stand-in for JxBrowser's com.teamdev.jxbrowser.devtools.DevTools (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.devtools;

import java.util.Optional;

public final class DevTools {
    private boolean shown;

    /**
     * Opens no window.
     */
    public void show() {
        shown = true;
    }

    public Optional<String> remoteDebuggingUrl() {
        return Optional.empty();
    }
}
