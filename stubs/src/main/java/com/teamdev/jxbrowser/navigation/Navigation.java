// Stand-in for JxBrowser's com.teamdev.jxbrowser.navigation.Navigation (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.internal.Callbacks;
import com.teamdev.jxbrowser.internal.Observers;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;

import java.util.function.Function;

/**
 * Remembers the last requested URL (with its posted data) and has the browser load its page for it, then tells the observers that the
 * main frame has loaded; with no renderer, nothing is ever loading afterwards.
 */
public final class Navigation {
    private final Callbacks callbacks = new Callbacks();
    private final Observers observers = new Observers();
    private final Function<LoadUrlParams, Frame> loader;
    private volatile LoadUrlParams current = LoadUrlParams.newBuilder("about:blank").build();

    public Navigation(Function<LoadUrlParams, Frame> loader) {
        this.loader = loader;
    }

    public void loadUrl(String url) {
        loadUrl(LoadUrlParams.newBuilder(url).build());
    }

    /**
     * Fires FrameLoadFinished before returning, unlike JxBrowser, whose loadUrl returns at once
     * and reports the load later.
     */
    public void loadUrl(LoadUrlParams params) {
        current = params;
        observers.fire(new FrameLoadFinished(loader.apply(params)));
    }

    public void reload() {
        loadUrl(current);
    }

    public void reloadIgnoringCache() {
        reload();
    }

    public void stop() {
    }

    public boolean isLoading() {
        return false;
    }

    public <C> void set(Class<C> callbackClass, C callback) {
        callbacks.set(callbackClass, callback);
    }

    public <E> Subscription on(Class<E> eventClass, Observer<E> observer) {
        return observers.on(eventClass, observer);
    }
}
