// Stand-in for JxBrowser's com.teamdev.jxbrowser.view.swing.BrowserView (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;

/**
 * The Swing view of a browser; with no renderer it is a blank panel where the page would be drawn.
 */
public final class BrowserView extends JPanel {
    private final Browser browser;

    private BrowserView(Browser browser) {
        super(new BorderLayout());
        this.browser = browser;
        setBackground(Color.WHITE);
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }
}
