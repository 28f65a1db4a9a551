/*
 * Swing window that shows a page in a JxBrowser browser, used to display a debug URL in its own
 * frame. The browser comes from the supplied engine when the frame is built and is closed when the
 * window closes. After that, an optional close callback runs once.
 */
package com.garvozo.perspective.designer.workspace.design;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.designer.ui.AbstractEditorFrame;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.Objects;

import javax.swing.SwingUtilities;

public class WebDebugFrame extends AbstractEditorFrame {

    private final Browser browser;
    private String debugUrl;

    private static final LoggerEx log = LoggerEx.newBuilder().build("designer", "WebDebugFrame");

    private Runnable onCloseCallback;


    public WebDebugFrame(Frame parentFrame, Engine engine) {
        super(parentFrame, new Dimension(1240, 1080));
        this.browser = engine.newBrowser();

        BrowserView view = BrowserView.newInstance(browser);
        add(view);
    }

    public WebDebugFrame(Frame parentFrame, Engine engine, String initialUrl, String resourcePath, Runnable onClose) {
        this(parentFrame, engine);
        this.onCloseCallback = onClose;

        // Deferred to the Swing event thread after construction finishes; the resource path
        // becomes the frame title.
        SwingUtilities.invokeLater(() -> setDebugUrl(initialUrl, resourcePath));
    }

    public void setDebugUrl(String debugUrl, String frameTitle) {
        log.debugf("Setting debug panel url to %s", debugUrl);

        // Repeating the current URL does nothing, so neither the title changes nor the page
        // reloads.
        if (!Objects.equals(this.debugUrl, debugUrl)) {
            this.debugUrl = debugUrl;

            setTitle(frameTitle);

            // A closed browser still records the new URL and title, but loads nothing.
            if (!browser.isClosed()) {
                browser.navigation().loadUrl(debugUrl);
            }
        }
    }

    @Override
    protected void doApply() {
        // no need to implement
    }

    public boolean isClosed() {
        return browser == null || browser.isClosed();
    }

    @Override
    protected void onWindowClosed() {
        if (browser != null && browser.navigation() != null) {
            browser.navigation().stop();

            if (!browser.isClosed()) {
                browser.close();
            }
        }

        // Cleared after running, so a second close does not call it again.
        if (onCloseCallback != null) {
            onCloseCallback.run();
            onCloseCallback = null;
        }
    }


}
