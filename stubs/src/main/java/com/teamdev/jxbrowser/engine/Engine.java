// Stand-in for JxBrowser's com.teamdev.jxbrowser.engine.Engine (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.net.HttpCache;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.permission.Permissions;
import com.teamdev.jxbrowser.spellcheck.SpellChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * A browser engine that hands out browsers; it draws no pages.
 */
public final class Engine {
    private final EngineOptions options;
    private final Network network = new Network();
    private final HttpCache httpCache = new HttpCache();
    private final SpellChecker spellChecker = new SpellChecker();
    private final Permissions permissions = new Permissions();
    private final List<Browser> browsers = new ArrayList<>();
    private boolean closed;

    private Engine(EngineOptions options) {
        this.options = options;
    }

    /**
     * Unlike JxBrowser, which starts its Chromium process and checks the license key here, this
     * only keeps the options.
     */
    public static Engine newInstance(EngineOptions options) {
        return new Engine(options);
    }

    public EngineOptions options() {
        return options;
    }

    public synchronized Browser newBrowser() {
        if (closed) {
            throw new IllegalStateException("Engine is closed");
        }
        Browser browser = new Browser(this);
        browsers.add(browser);
        return browser;
    }

    public Network network() {
        return network;
    }

    public HttpCache httpCache() {
        return httpCache;
    }

    public SpellChecker spellChecker() {
        return spellChecker;
    }

    public Permissions permissions() {
        return permissions;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void close() {
        closed = true;
        browsers.forEach(Browser::close);
        browsers.clear();
    }
}
