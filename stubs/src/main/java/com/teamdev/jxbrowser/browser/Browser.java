// Stand-in for JxBrowser's com.teamdev.jxbrowser.browser.Browser (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.devtools.DevTools;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.internal.Callbacks;
import com.teamdev.jxbrowser.internal.DesignerPage;
import com.teamdev.jxbrowser.internal.Observers;
import com.teamdev.jxbrowser.navigation.LoadUrlParams;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.zoom.Zoom;

import java.util.Optional;

/**
 * A browser with no page renderer: it keeps its callbacks, observers, zoom and navigation state.
 * Whatever URL it loads, its main frame is a new stand-in page ({@link DesignerPage}), closed with the browser.
 */
public final class Browser {
    private final Engine engine;
    private final Callbacks callbacks = new Callbacks();
    private final Observers observers = new Observers();
    private final Navigation navigation = new Navigation(this::load);
    private final Zoom zoom = new Zoom();
    private final DevTools devTools = new DevTools();
    private volatile boolean closed;
    private volatile Frame mainFrame;
    private DesignerPage page;

    public Browser(Engine engine) {
        this.engine = engine;
    }

    public Engine engine() {
        return engine;
    }

    public Navigation navigation() {
        return navigation;
    }

    public Zoom zoom() {
        return zoom;
    }

    public DevTools devTools() {
        return devTools;
    }

    public Optional<Frame> mainFrame() {
        return Optional.ofNullable(mainFrame);
    }

    /**
     * Unlike JxBrowser, which fetches the URL and renders the response in Chromium, this never
     * contacts the URL: it closes the previous page and returns the new page's frame at once.
     */
    private synchronized Frame load(LoadUrlParams request) {
        if (page != null) {
            page.close();
        }
        page = new DesignerPage(request, engine.network());
        mainFrame = page.frame();
        return mainFrame;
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

    public boolean isClosed() {
        return closed;
    }

    public synchronized void close() {
        closed = true;
        navigation.stop();
        if (page != null) {
            page.close();
        }
    }
}
