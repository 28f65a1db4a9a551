// Stand-in for JxBrowser's com.teamdev.jxbrowser.net.Network (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.net;

import com.teamdev.jxbrowser.internal.Callbacks;

import java.util.Optional;

public final class Network {
    private final Callbacks callbacks = new Callbacks();

    /**
     * Only stores callbacks and nothing here calls them, while JxBrowser itself invokes them on
     * network events.
     */
    public <C> void set(Class<C> callbackClass, C callback) {
        callbacks.set(callbackClass, callback);
    }

    public <C> Optional<C> callback(Class<C> callbackClass) {
        return callbacks.callback(callbackClass);
    }
}
