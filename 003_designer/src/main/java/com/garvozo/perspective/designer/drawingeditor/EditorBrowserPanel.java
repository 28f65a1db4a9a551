/*
 * Hosts the drawing editor page inside a Swing panel and wires it to a DrawingEditorJsBridge. The
 * constructor creates a browser from the given engine, wraps it in a view that fills the panel,
 * and registers a load listener; loadEditorUrl then requests the editor page, sending the project
 * name and a page identifier as a JSON body. Each time the main frame finishes loading, the
 * listener puts the bridge on window as __java and tells the page's __bridgeStore that the bridge
 * is ready. This has to repeat on every load because a new document starts without those
 * properties.
 */
package com.garvozo.perspective.designer.drawingeditor;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.DesignerPageParams;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.LoadUrlParams;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.TextData;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.util.Objects;

import javax.swing.JPanel;

public class EditorBrowserPanel extends JPanel {

    private final LoggerEx log = PerspectiveModule.getLogger("Designer.DrawingEditor");

    private final Browser browser;
    private final BrowserView browserView;
    private final DrawingEditorJsBridge bridge;

    private final DesignerContext context;

    public EditorBrowserPanel(DesignerContext context, Engine engine) {
        super(new BorderLayout());
        this.context = context;

        browser = engine.newBrowser();

        browser.zoom().disable();
        browserView = BrowserView.newInstance(browser);
        // The bridge shares this browser, so its Java-to-page calls reach the same page shown in
        // this panel.
        bridge = new DrawingEditorJsBridge(browser);

        add(browserView);

        // Registered before any URL is loaded, so the very first page load also gets the bridge
        // injected.
        initJxBrowserCallbacks();
    }

    public DrawingEditorJsBridge getBridge() {
        return bridge;
    }

    public void loadEditorUrl() {
        String url = ViewWorkspace.getDrawingEditorUrl();
        // Throws NullPointerException when the context has no project, before anything is loaded.
        DesignerPageParams config = new DesignerPageParams(Objects.requireNonNull(context.getProject()).getName(), "drawing-editor");

        // The params travel as the request body with a JSON content-type header rather than as URL
        // query parameters.
        LoadUrlParams launchUrl = LoadUrlParams.newBuilder(url)
            .uploadData(TextData.of(ViewWorkspace.GSON.toJson(config)))
            .addExtraHeader(HttpHeader.of("Content-Type", "application/json"))
            .build();

        browser
            .navigation()
            .loadUrl(launchUrl);
    }

    private void initJxBrowserCallbacks() {
        browser.navigation()
            .on(FrameLoadFinished.class, event -> {
                // Loads of child frames are ignored; only the top-level document receives the
                // bridge.
                if (event.frame().isMain()) {
                    browser.mainFrame().ifPresentOrElse(frame -> {
                        var window = (JsObject) frame.executeJavaScript("window");

                        if (window != null) {
                            log.trace("Injecting java bridge into drawing editor page...");
                            // From here, page scripts can reach the bridge's JsAccessible methods
                            // through window.__java.
                            window.putProperty("__java", bridge);
                        } else {
                            log.warn("FrameDocumentLoadFinished failed to detect window in browser!");
                        }

                        // Readiness is signalled only once __java is visible on window, so the
                        // page is not told to use a bridge that is absent.
                        if (window != null && window.hasProperty("__java")) {
                            // A page without a __bridgeStore only produces a warning; the bridge
                            // stays injected, but setBridgeReady is not called for that load.
                            window.<JsObject>property("__bridgeStore")
                                .ifPresentOrElse(
                                    store -> {
                                        log.debug("Calling setBridgeReady() on the drawing editor bridge store.");
                                        store.call("setBridgeReady");
                                        log.trace("Drawing BridgeStore.setBridgeReady() executed, setting browserLoaded to true");
                                    },
                                    () -> log.warn("No drawing editor bridge store found on window!")
                                );
                        } else {
                            log.warn("FrameLoadFinished fired, but no window found. Could not set bridge ready.");
                        }
                    }, () -> log.warn("Browser main frame was not present"));
                }
            });
    }
}
