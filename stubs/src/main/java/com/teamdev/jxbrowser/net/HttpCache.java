// Stand-in for JxBrowser's com.teamdev.jxbrowser.net.HttpCache (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.net;

import java.util.concurrent.CompletableFuture;

public final class HttpCache {
    /**
     * Nothing is cached, so clearing completes at once.
     */
    public CompletableFuture<Void> clear() {
        return CompletableFuture.completedFuture(null);
    }
}
