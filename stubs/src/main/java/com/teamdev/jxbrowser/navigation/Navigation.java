// Stand-in for JxBrowser's com.teamdev.jxbrowser.navigation.Navigation (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.Callbacks;
import com.teamdev.jxbrowser.internal.Observers;

/**
 * Remembers the last requested URL; with no renderer, nothing is ever loading.
 */
public final class Navigation {
    private final Callbacks callbacks = new Callbacks();
    private final Observers observers = new Observers();
    private volatile String currentUrl = "about:blank";

    public void loadUrl(String url) {
        currentUrl = url;
    }

    public void loadUrl(LoadUrlParams params) {
        currentUrl = params.url();
    }

    public String currentUrl() {
        return currentUrl;
    }

    public void reload() {
    }

    public void reloadIgnoringCache() {
    }

    public void stop() {
    }

    public boolean isLoading() {
        return false;
    }

    public <C> void set(Class<C> callbackClass, C callback) {
        callbacks.set(callbackClass, callback);
    }

    public <C> void remove(Class<C> callbackClass) {
        callbacks.remove(callbackClass);
    }

    public <E> Subscription on(Class<E> eventClass, Observer<E> observer) {
        return observers.on(eventClass, observer);
    }
}
