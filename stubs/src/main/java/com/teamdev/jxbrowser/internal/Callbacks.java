// Stand-in for JxBrowser's com.teamdev.jxbrowser.internal.Callbacks (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.internal;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one callback per callback type, as the browser, network and navigation objects do.
 */
public class Callbacks {
    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();

    public <C> void set(Class<C> callbackClass, C callback) {
        callbacks.put(callbackClass, callback);
    }

    public <C> Optional<C> callback(Class<C> callbackClass) {
        return Optional.ofNullable(callbackClass.cast(callbacks.get(callbackClass)));
    }

    public <C> void remove(Class<C> callbackClass) {
        callbacks.remove(callbackClass);
    }
}
