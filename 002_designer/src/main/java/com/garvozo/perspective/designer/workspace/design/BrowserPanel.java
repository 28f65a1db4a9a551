/*
 * Hosts an embedded JxBrowser Chromium view that shows the Perspective designer page for one view
 * resource editor, and connects that page to the Swing designer. The constructor creates the
 * browser and registers its callbacks and the JS bridge, but does not load anything. loadViewUrl
 * then posts the page parameters. When the main frame finishes loading, the bridge is injected as
 * window._java and the page's designer store is told it is ready. Only then is the panel marked
 * loaded and further main-frame navigation locked. That loaded flag gates reloads, preview and
 * pipe-mode pushes, and zoom restore. onActivate and onDeactivate attach and detach key callbacks,
 * the docking listener and event-bus registration as a pair. Context-menu and tag-drop popups run
 * actions that call back into the bridge. shutdown stops the bridge and then closes the browser on
 * a SwingWorker.
 */
package com.garvozo.perspective.designer.workspace.design;

import com.garvozo.ignition.client.util.JxBrowserUtil;
import com.garvozo.ignition.client.util.action.ActionDecorator;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.ZoomIndicator;
import com.garvozo.ignition.designer.gui.ZoomableResourceEditor;
import com.garvozo.ignition.designer.model.DelegatingEditActionHandler;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.perspective.common.DesignerPageParams;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.config.tagdrop.DropBindingConfig;
import com.garvozo.perspective.common.config.tagdrop.TagDropConfig;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.JavaJsBridgeEditActionHandler;
import com.garvozo.perspective.designer.api.ComponentDesignDelegate;
import com.garvozo.perspective.designer.api.ComponentDesignDelegateRegistry;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.perspective.designer.workspace.ComponentDetails;
import com.garvozo.perspective.designer.workspace.DesignerSessionHeaders;
import com.garvozo.perspective.designer.workspace.JavaJsBridge;
import com.garvozo.perspective.designer.workspace.ViewEditorJsBridge;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.input.MoveMouseWheelCallback;
import com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback;
import com.teamdev.jxbrowser.browser.callback.input.ReleaseKeyCallback;
import com.teamdev.jxbrowser.browser.callback.input.TypeKeyCallback;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.LoadUrlParams;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.TextData;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyModifiers;
import com.teamdev.jxbrowser.ui.event.KeyPressed;
import com.teamdev.jxbrowser.ui.event.KeyReleased;
import com.teamdev.jxbrowser.ui.event.KeyTyped;
import com.teamdev.jxbrowser.ui.event.MouseWheel;
import com.teamdev.jxbrowser.view.swing.BrowserView;
import com.teamdev.jxbrowser.zoom.ZoomLevel;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements ZoomableResourceEditor through setZoom, getZoom and isZoomingEnabled. The rest of the
 * class wires one browser, one bridge and one edit-action chain to a single ViewResourceEditor.
 */
public class BrowserPanel extends JPanel implements ZoomableResourceEditor {

    /**
     * Created once in the constructor and never replaced. Every callback in this class is set on
     * this instance or its engine, and ShutdownBrowserTask closes it.
     */
    private final Browser browser;
    private final BrowserView browserView;
    private final ViewResourceEditor editor;
    private final JavaJsBridge bridge;
    private final ZoomIndicator zoomIndicator;
    /**
     * Created in the constructor but registered with the docking manager only in onActivate and
     * removed in onDeactivate. It keeps auto-hidden docking frames from covering browser content
     * by setting border insets on this panel.
     */
    private final DockableFrameListener autohideListener;

    /**
     * Source of truth for zoom. getZoom derives its percent from it, the mouse-wheel calculation
     * uses it as the base, and onActivate reapplies it to the browser. It starts at 100%.
     */
    private ZoomLevel lastBrowserZoom = ZoomLevel.P_100;

    private final LoggerEx log = PerspectiveModule.getLogger("Designer.Workspace");
    /**
     * Its MDC carries the view folder path while each browser console message is being logged.
     */
    private static final LoggerEx browserLog = LoggerEx.newBuilder().build("Perspective.Designer.BrowserConsole");
    /**
     * The handler handed out by getEditActionHandler. Its delegate is bridgeEditActionHandler, or
     * null while previewing, as set in setPreview and setPipeMode.
     */
    private final DelegatingEditActionHandler editActionHandler;
    private final JavaJsBridgeEditActionHandler bridgeEditActionHandler;

    /**
     * Becomes true only after the bridge is injected and the designer store has acknowledged it.
     * reloadBrowserPage, setPreview, setPipeMode, preventFurtherNavigation and the zoom restore in
     * onActivate all wait on it.
     */
    private final BrowserLoadingState browserLoaded;

    /**
     * The order matters. The browser must exist before the bridge that wraps it, and the edit
     * handlers are built on the bridge. All callbacks are registered before the BrowserView exists
     * and before loadViewUrl can be called, so the first page load already sees them.
     */
    public BrowserPanel(ViewResourceEditor editor) {
        super(new BorderLayout());

        browserLoaded = new BrowserLoadingState();

        this.editor = editor;
        // Cache clearing, spell checking and the network callbacks below are set through
        // browser.engine(), so they act on that engine rather than on this browser alone.
        browser = editor.getWorkspace().getEngine().newBrowser();

        bridge = new ViewEditorJsBridge(browser, editor);
        bridgeEditActionHandler = new JavaJsBridgeEditActionHandler(ViewWorkspace.GSON, bridge);
        editActionHandler = new DelegatingEditActionHandler(bridgeEditActionHandler);

        // Runs before any navigation is started. The cache clear is asynchronous, and the
        // constructor does not wait for it to finish.
        initOnLoadCacheHandling();

        initJxBrowserCallbacks();
        initPreferencesCallbacks();
        disableSpellChecker();

        // Every console message from the page is routed to onConsoleMessage, which maps its level
        // onto the designer log.
        browser.on(ConsoleMessageReceived.class, event -> onConsoleMessage((ConsoleMessageReceived) event));
        initNetworkCallbacks();

        // Only constructed here. It starts listening in onActivate.
        autohideListener = new DockableFrameResizeListener();
        browserView = BrowserView.newInstance(browser);
        add(browserView, BorderLayout.CENTER);

        zoomIndicator = new ZoomIndicator(this);
        // Registered immediately so the indicator works for a newly created panel. onActivate
        // registers it again because onDeactivate clears it.
        this.editor.getWorkspace().setZoomIndicator(zoomIndicator);

        initMouseZoomHandling();
    }

    public BrowserView getBrowserView() {
        return browserView;
    }

    /**
     * Any exception from disabling the spell checker is swallowed, so this step can never make the
     * constructor fail.
     */
    private void disableSpellChecker() {
        try {
            browser.engine().spellChecker().disable();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the presence of the system property is checked, never its value. For example,
     * -Dperspective.browser.cache.clearOnPanelLoad=false still clears the cache.
     */
    private void initOnLoadCacheHandling() {
        // Allow users to opt in to wiping the HTTP disk cache when the panel loads
        if (System.getProperty("perspective.browser.cache.clearOnPanelLoad") != null) {
            browser.engine().httpCache()
                .clear()
                .whenComplete(
                    (v, t) -> {
                        // A non-null throwable means the clear failed. It is passed after the flag
                        // name so the warning carries both.
                        if (t != null) {
                            log.warnf(
                                "Failed clearing cache triggered by use of flag '%s'",
                                "perspective.browser.cache.clearOnPanelLoad",
                                t
                            );
                        } else {
                            log.tracef(
                                "JxBrowser HttpCache was cleared on load due to presence of flag '%s'",
                                "perspective.browser.cache.clearOnPanelLoad"
                            );
                        }
                    }
                );
        }
    }

    /**
     * Both callbacks are set on the engine's network object, so they apply to every request made
     * through that engine, not only to this view's page.
     */
    private void initNetworkCallbacks() {
        // Append the designer-session-id header to the default headers of every request to the gateway.
        browser.engine().network().set(BeforeStartTransactionCallback.class, DesignerSessionHeaders::beforeStartTransaction);
        // Certificate verification is delegated to JxBrowserUtil.
        browser.engine().network().set(
            VerifyCertificateCallback.class,
            (params) -> {
                return JxBrowserUtil.verifyCertificate(params);
            }
        );
    }

    /**
     * @return true if {@code => Ctrl} OR {@code => Cmd} are in the modifiers and we're on windows/*nix or mac
     * respectively.
     */
    private boolean isCtrlOrEquivalentDown(@Nonnull KeyModifiers modifiers) {
        // On MAC only Meta (Cmd) counts, and on LINUX or WINDOWS only Ctrl counts. Any other
        // platform value from the workspace makes this return false.
        ViewWorkspace.JxBrowserPlatform jxbPlatform = editor.getWorkspace().getJxbPlatform();
        boolean isMac = jxbPlatform.equals(ViewWorkspace.JxBrowserPlatform.MAC);
        boolean isMacAndMetaDown = isMac && modifiers.isMetaDown();
        // Other modifiers are not checked here. For example, Ctrl+Shift on Windows returns true,
        // and the Shift filtering happens in isOnlyCtrlEquivDown.
        boolean isWinOrNixAndCtrlDown = (
            jxbPlatform.equals(ViewWorkspace.JxBrowserPlatform.LINUX) ||
                jxbPlatform.equals(ViewWorkspace.JxBrowserPlatform.WINDOWS)
        ) &&
            modifiers.isControlDown();
        log.tracef(
            "mac: %s, isMacAndMeta: %s, isWinOrNixAndCtrl: %s",
            isMac, isMacAndMetaDown, isWinOrNixAndCtrlDown
        );
        return (isMacAndMetaDown || isWinOrNixAndCtrlDown);
    }

    // Returns true only if Ctrl (Cmd on mac) is the sole modifier down. Shift, alt and the other of ctrl/meta must
    // be up, so only {@code (Ctrl OR Cmd) + scroll} is matched.
    private boolean isOnlyCtrlEquivDown(@Nonnull KeyModifiers modifiers) {
        // Here "the other key" means Ctrl on MAC and Meta elsewhere.
        ViewWorkspace.JxBrowserPlatform jxbPlatform = editor.getWorkspace().getJxbPlatform();
        boolean shiftOrAlt = modifiers.isAltDown() || modifiers.isShiftDown();
        boolean metaOrCtrl =
            jxbPlatform.equals(ViewWorkspace.JxBrowserPlatform.MAC) ? modifiers.isControlDown() : modifiers.isMetaDown();

        log.tracef(
            "shiftOrAlt: %s, isWinOrNixAndCtrl: %s",
            shiftOrAlt, metaOrCtrl
        );
        // Example on Windows: Ctrl alone gives true, false, false, so the result is true.
        // Ctrl+Shift gives shiftOrAlt true, and Ctrl+Meta gives metaOrCtrl true; both return
        // false.
        return isCtrlOrEquivalentDown(modifiers) && !shiftOrAlt && !metaOrCtrl;
    }

    /**
     * Adds a {@link MoveMouseWheelCallback} instance to the {@link BrowserPanel#browser} field such that
     * {@code => ctrl/cmd + mouse-wheel} triggers a zoom-in / zoom-out action rather than the default browser behavior
     * of scrolling up/down-ward.
     */
    private void initMouseZoomHandling() {
        // Setting the callback replaces any earlier MoveMouseWheelCallback on this browser, so
        // this is the only wheel handler.
        browser.set(
            MoveMouseWheelCallback.class,
            (params) -> {
                MouseWheel mouseEvent = params.event();
                KeyModifiers modifiers = mouseEvent.keyModifiers();
                if (isZoomingEnabled() && isOnlyCtrlEquivDown(modifiers)) {
                    // The new percent is computed from the wheel event relative to
                    // lastBrowserZoom. setZoom then stores the result, so successive wheel ticks
                    // build on each other instead of each starting from 100%.
                    int zoom = JxBrowserUtil.zoomPercentFromMouseWheelEvent(mouseEvent, lastBrowserZoom);
                    log.tracef("Setting zoom from mouse event, calculated percentage: '%s'", zoom);
                    setZoom(zoom);
                    // Suppressing the event keeps the page from also scrolling. Any event without
                    // the exact Ctrl/Cmd modifier falls through to normal browser scrolling.
                    return MoveMouseWheelCallback.Response.suppress();
                } else {
                    return MoveMouseWheelCallback.Response.proceed();
                }
            }
        );
    }

    /**
     * Maps each browser console level to a designer log level; UNKNOWN and any unlisted level are
     * logged as info.
     */
    private void onConsoleMessage(ConsoleMessageReceived msg) {
        browserLog.mdcPut("PerspectiveResource", editor.getResourcePath().getFolderPath());
        log.tracef("Logging browser msg '%s'", msg.consoleMessage().toString());
        switch (msg.consoleMessage().level()) {
            case VERBOSE:
                log.trace(msg.consoleMessage().toString());
                break;
            case DEBUG:
                log.debug(msg.consoleMessage().toString());
                break;
            case WARNING:
                log.warn(msg.consoleMessage().toString());
                break;
            case LEVEL_ERROR:
                log.error(msg.consoleMessage().toString());
                break;
            // For LOG level only the message text is logged. Every other level logs the console
            // message's full string form.
            case LOG:
                log.info(msg.consoleMessage().message());
                break;
            case UNKNOWN:
            default:
                log.info(msg.consoleMessage().toString());
                break;
        }
        browserLog.mdcRemove("PerspectiveResource");
    }

    private void initPreferencesCallbacks() {
        JxBrowserUtil.neverAskToSavePasswords(browser);
    }

    /**
     * FrameLoadFinished fires for every frame. Only the main frame's load triggers bridge
     * injection, and it runs again on each main-frame load, such as after reloadBrowserPage.
     */
    private void initJxBrowserCallbacks() {
        // Detect main frame load for JS bridge injection
        browser.navigation().on(FrameLoadFinished.class, event -> {
            if (event.frame().isMain()) {
                log.trace("BrowserPanel fired FrameLoadFinished on main frame load");
                browser.mainFrame().ifPresentOrElse(frame -> {

                    log.trace("Frame present on BrowserPanel 'FrameLoadFinished' event, collecting window object");
                    // Evaluates the expression "window" in the main frame to get a Java handle on
                    // the page's global object.
                    final JsObject window = (JsObject) frame.executeJavaScript("window");
                    if (window != null) {
                        log.trace("Injecting java bridge into designer page...");
                        // Exposes the Java bridge to page scripts as window._java.
                        window.putProperty("_java", bridge);
                    } else {
                        log.warn("FrameDocumentLoadFinished failed to detect window in browser!");
                    }

                    // Checking hasProperty confirms that the injection took effect before the
                    // designer store is told the bridge is ready.
                    if (window != null && window.hasProperty("_java")) {
                        window.<JsObject>property("_designerStore").ifPresentOrElse(store -> {
                            log.debug("Calling setBridgeReady() on the designer store.");
                            // The order matters. setBrowserLoaded(true) must come before
                            // preventFurtherNavigation, which does nothing unless the panel is
                            // already loaded. It also runs any action queued by onActivate through
                            // whenLoaded.
                            store.call("setBridgeReady");
                            log.trace("DesignerStore.setBridgeReady() executed, setting browserLoaded to true");
                            browserLoaded.setBrowserLoaded(true);
                            preventFurtherNavigation();
                        }, () -> {
                            log.warn("No designer store found on window!");
                        });
                    } else {
                        log.warnf(
                            "FrameLoadFinished fired, but no window found. Could not set bridge ready on %s",
                            editor.getResourcePath().toString()
                        );
                    }
                }, () -> {
                    log.warnf("The browser main frame was not present for view %s", editor.getResourcePath().toString());
                });
            }
        });
    }

    /**
     * The loaded check means a call before the bridge is ready installs nothing. After that, the
     * one StartNavigationCallback decides every navigation.
     */
    private void preventFurtherNavigation() {
        if (browser != null && isBrowserLoaded()) {
            browser.navigation().set(
                StartNavigationCallback.class,
                it -> {
                    /*
                    Main frame navigation is only allowed to the designer URL path /data/perspective/design,
                    while all secondary frame navigations are let through, e.g. for frames loading a relative URL.
                     */
                    if ((it.isMainFrame() && it.url().contains("/data/perspective/design")) || !it.isMainFrame()) {
                        log.debugf("Allowing perspective view navigation to '%s'", it.url());
                        return StartNavigationCallback.Response.start();
                    } else {
                        log.infof(
                            "Navigation prevented in design environment, would have navigated to '%s'",
                            it.url()
                        );
                        return StartNavigationCallback.Response.ignore();
                    }
                });
        }

    }

    public boolean isBrowserLoaded() {
        return browserLoaded.isBrowserLoaded();
    }

    /**
     * Loads the designer page with a POST. The JSON body is DesignerPageParams built from the
     * project name and the view folder path, and the Content-Type header is set to match. Returns
     * the remote debugging URL, or an empty string when there is none.
     */
    public String loadViewUrl() {

        DesignerContext context = editor.getWorkspace().getContext();

        String url = ViewWorkspace.getDesignUrl(context);
        // Single quotes are stripped from the folder path. For example, a/b'c becomes a/bc.
        DesignerPageParams config = new DesignerPageParams(
            context.getProject().getName(),
            // viewPath
            editor.getResourcePath().getFolderPath().replace("'", "")
        );

        log.infof(
            "Launching view with DesignerPageParams '%s', tab id '%s', using base url %s",
            config.projectName,
            config.tabId,
            url
        );

        LoadUrlParams launchUrl = LoadUrlParams
            .newBuilder(url)
            .uploadData(TextData.of(ViewWorkspace.GSON.toJson(config)))
            .addExtraHeader(HttpHeader.of("Content-Type", "application/json"))
            .build();

        // Loading is asynchronous. The FrameLoadFinished handler registered in the constructor
        // finishes the setup once the page arrives.
        browser.navigation().loadUrl(launchUrl);
        return browser.devTools().remoteDebuggingUrl().orElse("");
    }

    public void reloadBrowserPage() {
        // Before the first load has finished, nothing is reloaded. A reload triggers
        // FrameLoadFinished again, which injects the bridge again.
        if (isBrowserLoaded()) {
            // reload bypassing the cache
            browser.navigation().reloadIgnoringCache();
        }
    }


    public Browser getBrowser() {
        return browser;
    }

    public JavaJsBridge getBridge() {
        return bridge;
    }

    public void setZoom(int zoom) {
        // Converts a percent to a ZoomLevel fraction. For example, 150 becomes 1.5. The value is
        // stored before the browser check, so getZoom reflects it either way.
        lastBrowserZoom = ZoomLevel.of(TypeUtilities.toDouble(zoom) / 100);

        if (browser != null) {
            if (log.isTraceEnabled()) log.tracef("Setting zoom level to %d percent", zoom);
            browser.zoom().level(lastBrowserZoom);
            // Refreshes the workspace indicator to show the new level.
            zoomIndicator.updateLabel();
        } else {
            log.info("Browser was not loaded?");
        }
    }

    public int getZoom() {
        // Inverse of setZoom. For example, a value of 1.25 becomes 125.
        return TypeUtilities.toInteger(lastBrowserZoom.value() * 100);
    }

    public boolean isZoomingEnabled() {
        // Always returns true, so wheel zoom is limited only by the modifier check.
        return true;
    }

    private Point getZoomCompensatedPoint(Point p) {
        // Scales the given point in place by the zoom factor and returns that same object. For
        // example, at 200% (50, 30) becomes (100, 60).
        p.move((int) (p.x * (getZoom() / 100.0)), (int) (p.y * (getZoom() / 100.0)));
        return p;
    }

    /**
     * Builds a new popup on every call. The boolean flags describe the clicked target and decide
     * which drawing, SVG and script items appear.
     */
    public void onContextMenu(Point point,
                              boolean canConvertToDrawing,
                              boolean isDrawing,
                              boolean isSvg,
                              boolean isView) {
        if (!isFocusOwner()) {
            requestFocusInWindow();
        }
        JPopupMenu menu = new JPopupMenu();
        menu.add(editor.getContext().getCutAction());
        menu.add(editor.getContext().getCopyAction());
        menu.add(editor.getWorkspace().viewWorkspaceActions.duplicate);
        // The paste action gets its own copy of the point, so the in-place scaling by
        // getZoomCompensatedPoint below does not move the paste position.
        menu.add(new PasteAtPositionAction(editor.getContext().getPasteAction(), new Point(point)));
        menu.add(editor.getWorkspace().viewWorkspaceActions.pasteAndReplace);
        menu.add(editor.getContext().getDeleteAction());

        menu.addSeparator();
        menu.add(editor.getWorkspace().viewWorkspaceActions.moveToBack);
        menu.add(editor.getWorkspace().viewWorkspaceActions.moveBackward);
        menu.add(editor.getWorkspace().viewWorkspaceActions.moveForward);
        menu.add(editor.getWorkspace().viewWorkspaceActions.moveToFront);

        // With the selection tool active, the full set of selection-dependent items is offered.
        // Otherwise only convert-to-drawing can be added.
        if (editor.getWorkspace().viewWorkspaceActions.selectionToolAction.isSelected()) {
            menu.addSeparator();
            // Wrap items are added only when exactly one component is selected and it is neither
            // the root container nor the view.
            if (editor.getSelection().getSelectionCount() == 1 &&
                !editor.getSelection().containsRootContainer() &&
                !editor.getSelection().isView()) {
                // only add wrap options if a single, non-root, non-view component is selected
                JMenu wrapInMenu = new JMenu(BundleUtil.get().getStringLenient("perspective.WrapIn.Menu.Name"));
                for (Action wrapInAction : editor.getWorkspace().viewWorkspaceActions.wrapInActions) {
                    wrapInMenu.add(wrapInAction);
                }
                menu.add(wrapInMenu);
                ComponentDetails details = editor.getSelection().getComponentDetails().get(0);
                // Modify source view is offered only when that single selection is an
                // ia.display.view or ia.display.flex-repeater.
                if (details.componentType.equals("ia.display.view") || details.componentType.equals("ia.display.flex-repeater")) {
                    menu.add(editor.getWorkspace().viewWorkspaceActions.modifySourceView);
                }
                menu.addSeparator();
            }

            menu.add(editor.getWorkspace().viewWorkspaceActions.configureEvents);
            // Configure scripts is left out when the click target is the view.
            if (!isView) {
                menu.add(editor.getWorkspace().viewWorkspaceActions.configureScripts);
            }

            if (editor.getSelection().getSelectionCount() == 1) {
                menu.addSeparator();
                menu.add(editor.getWorkspace().viewWorkspaceActions.configurationExplorer);
            }


            // The separator is added only if at least one of the flatten or convert-to-drawing
            // items follows it.
            if (isDrawing || isSvg || canConvertToDrawing) {
                menu.addSeparator();
            }

            if (isSvg) {
                menu.add(editor.getWorkspace().viewWorkspaceActions.flatten);
            }

            if (canConvertToDrawing) {
                menu.add(editor.getWorkspace().viewWorkspaceActions.convertToDrawing);
            }
        } else {
            if (canConvertToDrawing) {
                menu.addSeparator();
                menu.add(editor.getWorkspace().viewWorkspaceActions.convertToDrawing);
            }
        }

        // The menu is shown at the zoom-scaled position, which also changes the caller's point
        // object.
        Point compensatedPoint = getZoomCompensatedPoint(point);
        menu.show(this, compensatedPoint.x, compensatedPoint.y);
    }

    /**
     * Handling runs in three stages. First a component design delegate may claim the drop. Next,
     * mapped bindings from the project's TagDropConfig may be applied. Otherwise a popup offers
     * matching components and views. Only the first tag in the list is used to choose bindings and
     * matches, and an empty list does nothing.
     */
    public void onTagsDropped(String path, List<NodeBrowseInfo> tags, Point point) {
        if (!isFocusOwner()) {
            requestFocusInWindow();
        }
        if (tags.isEmpty()) {
            return;
        }

        DesignerContext designerContext = editor.getContext();
        String componentId = null;
        ComponentDesignDelegate componentDelegate = null;

        // Only a leading "D." is removed. For example, "D.0:1" becomes "0:1", and a path without
        // the prefix is left unchanged.
        String indexPath = StringUtils.removeStart(path, "D.");
        try {
            // Blocks the caller for up to five seconds. Any failure, including a timeout, is
            // swallowed and leaves componentId and componentDelegate null, so the drop goes on to
            // the config-based handling.
            ComponentDetails details = bridge
                .getComponentDetails(indexPath)
                .get(5, TimeUnit.SECONDS);
            componentId = details.componentType;

            ComponentDesignDelegateRegistry registry =
                DesignerHook.get(designerContext).getComponentDesignDelegateRegistry();
            componentDelegate = registry.find(componentId).orElse(null);
        } catch (Exception ignore) {
        }

        try {
            // A delegate returning true has fully handled the drop. An exception from it is logged
            // and handling continues as if it had returned false.
            if (componentDelegate != null && componentDelegate.onTagDrop(editor.getAdapter(), indexPath, tags)) {
                return;
            }
        } catch (Exception ex) {
            log.warn("Error in component design delegate onTagDrop() method", ex);
        }

        // Reads the project's singleton TagDropConfig resource as UTF-8 JSON. If the resource is
        // missing or has null data, the default config is used.
        TagDropConfig dropConfig = designerContext
            .getProject()
            .getSingletonResource(TagDropConfig.RESOURCE_TYPE)
            .filter(r -> r.getData() != null)
            .map(resource -> {
                Reader reader = new InputStreamReader(
                    new ByteArrayInputStream(resource.getData()),
                    StandardCharsets.UTF_8
                );
                return ViewWorkspace.GSON.fromJson(reader, TagDropConfig.class);
            })
            .orElse(TagDropConfig.createDefault());

        NodeBrowseInfo tagInfo = tags.get(0);

        // check whether the target component has bindings mapped in the TagDropConfig for the tag's dataType:
        if (componentId != null && dropConfig.getComponentsForDatatype(tagInfo.getDataType()).contains(componentId)) {
            Collection<DropBindingConfig> configs = dropConfig.getBindings(componentId);
            if (!configs.isEmpty()) {
                configs.forEach(binding -> {
                    // Each configured binding targets its own property path with a binding built
                    // from the tag's full path, and each is sent as a separate property change.
                    BindingConfig bindingConfig = binding.createBinding(tagInfo.getFullPath());
                    PropertyKey propertyKey = PropertyKey.fromString(binding.propertyPath);
                    var change = new PropertyConfigChange(indexPath, propertyKey).alterBinding(bindingConfig);
                    editor.getAdapter().alterPropertyConfig(change, true);
                });
                return; // dropping on a component supporting a mapping doesn't ALSO create a component on drop
            }
        }

        ComponentRegistry registry = PerspectiveDesignerInterface.get(designerContext)
            .getDesignerComponentRegistry();

        // Component ids from the config that the designer registry does not know are dropped. Each
        // remaining component becomes one menu action.
        List<Action> components = dropConfig
            .findComponentsFor(tagInfo)
            .stream()
            .map(registry::find)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(component -> new CreateComponentFromTagDropAction(dropConfig, tagInfo, component, point))
            .collect(Collectors.toList());

        ViewDropTargets viewDropTargets = editor.getWorkspace().getViewDropTargets();
        Collection<ViewDropTargets.ViewDropTargetInfo> views = viewDropTargets.findViewsForDrop(tagInfo);

        // offer the matched components and views in a popup menu, separated if both are present
        if (!components.isEmpty() && !views.isEmpty()) {
            JPopupMenu menu = new JPopupMenu();
            components.forEach(menu::add);
            menu.addSeparator();
            views.forEach(view -> menu.add(new CreateViewFromTagDropAction(view, tagInfo, point)));
            // The popup is placed at the raw drop point, without the zoom scaling used for the
            // context menu.
            menu.show(this, point.x, point.y);
        } else if (!components.isEmpty()) {
            JPopupMenu menu = new JPopupMenu();
            components.forEach(menu::add);
            menu.show(this, point.x, point.y);
        } else if (!views.isEmpty()) {
            JPopupMenu menu = new JPopupMenu();
            views.forEach(view -> menu.add(new CreateViewFromTagDropAction(view, tagInfo, point)));
            menu.show(this, point.x, point.y);
        }

    }

    /**
     * Press and release callbacks are installed only if trace logging is on when this runs, and
     * they only log and let the key through. The typed-key callback is always installed.
     */
    void activateKeyHandler() {
        if (browser != null && !browser.isClosed()) {

            if (log.isTraceEnabled()) {
                browser.set(
                    PressKeyCallback.class,
                    (params) -> {

                        KeyPressed event = params.event();
                        char      character = event.keyChar();
                        KeyCode   code = event.keyCode();
                        KeyModifiers modifiers = event.keyModifiers();

                        log.tracef(
                            "PressKeyCallback: char: %s, code: %s, modifiers: %s",
                            character,
                            code.toString(),
                            modifiers.toString()
                        );

                        return PressKeyCallback.Response.proceed();
                    }
                );

                browser.set(
                    ReleaseKeyCallback.class,
                    (params) -> {

                        KeyReleased event = params.event();
                        KeyCode   code = event.keyCode();
                        KeyModifiers modifiers = event.keyModifiers();

                        log.tracef(
                            "ReleaseKeyCallback: char: %s, code: %s, modifiers: %s",
                            "<n/a>",
                            code.toString(),
                            modifiers.toString()
                        );

                        return ReleaseKeyCallback.Response.proceed();
                    }
                );
            }

            browser.set(
                TypeKeyCallback.class,
                (params) -> {

                    KeyTyped event = params.event();
                    char    character = event.keyChar();
                    KeyCode code = event.keyCode();
                    int codeValue = code.getNumber();
                    KeyModifiers modifiers = event.keyModifiers();

                    log.tracef(
                        "TypeKeyCallback: char: %s, code: %s, modifiers: %s",
                        character,
                        code.toString(),
                        modifiers.toString()
                    );

                    // On MAC, the two key codes checked here trigger the edit handler's delete
                    // when it allows one.
                    if (editor.getWorkspace().getJxbPlatform().equals(ViewWorkspace.JxBrowserPlatform.MAC)
                        && (codeValue == 127 || codeValue == 8)) {
                        /*
                         * On mac, delete/backspace are routed to the edit action handler's delete here.
                         */
                        if (editActionHandler.canDelete()) {
                            // invokeLater runs the delete on the Swing event thread, not on the
                            // thread running this callback.
                            SwingUtilities.invokeLater(editActionHandler::doDelete);
                        } else {
                            log.tracef("editActionHandler.canDelete() false, skipping deletion");
                        }
                        TypeKeyCallback.Response.suppress();
                    }
                    return TypeKeyCallback.Response.proceed();
                }
            );
        } else {
            log.debug("Could not establish key handlers, browser instance not accessible.");
        }
    }

    /**
     * Paired with activateKeyHandler and called from onDeactivate, so an inactive panel's browser
     * keeps no key callbacks from this class.
     */
    void deactivateKeyHandler() {
        if (browser != null && !browser.isClosed()) {
            browser.remove(TypeKeyCallback.class);
            browser.remove(PressKeyCallback.class);
            browser.remove(ReleaseKeyCallback.class);
        } else {
            log.debug("Could not deactivate key handlers, browser was null or closed.");
        }
    }

    public void setPreview(boolean preview) {
        // Only the workspace's current view editor has its delegate switched: null while
        // previewing, the bridge handler otherwise.
        if (editor == editor.getWorkspace().getViewEditor()) {
            editActionHandler.setDelegate(preview ? null : bridgeEditActionHandler);
        }
        // Before the page is loaded, the preview state is not sent to the page.
        if (isBrowserLoaded()) {
            bridge.setPreview(preview);
        }
    }

    public void setPipeMode(@Nullable String pipingMode) {
        // The delegate follows the workspace's preview state, not the piping mode, so edit actions
        // stay off while previewing.
        if (editor == editor.getWorkspace().getViewEditor()) {
            if (editor.getWorkspace().isPreviewing()) {
                editActionHandler.setDelegate(null);
            } else {
                editActionHandler.setDelegate(bridgeEditActionHandler);
            }
        }
        // As with setPreview, the mode reaches the page only once it has loaded.
        if (isBrowserLoaded()) {
            bridge.setPipeMode(pipingMode);
        }
    }

    public void onActivate() {
        // Registers the indicator again, since onDeactivate clears it.
        editor.getWorkspace().setZoomIndicator(zoomIndicator);

        // Replaces any earlier pending action. It runs now if the page is already loaded;
        // otherwise it runs when the panel is first marked loaded.
        browserLoaded.whenLoaded(() -> {
            // restore the last zoom level once the page has loaded
            if (!browser.zoom().level().equals(lastBrowserZoom)) {
                browser.zoom().level(lastBrowserZoom);
            }
            zoomIndicator.setLabelPercent(getZoom());
        });

        // Each registration here is undone in onDeactivate, so repeated activate/deactivate cycles
        // do not stack listeners.
        editor.getContext().getDockingManager().addDockableFrameListener(autohideListener);
        editor.getEventBus().register(bridgeEditActionHandler);
        activateKeyHandler();
    }

    public void onDeactivate() {
        // Deactivation always turns workspace preview off before the key callbacks and zoom
        // indicator are detached.
        editor.getWorkspace().setPreviewing(Boolean.FALSE);
        deactivateKeyHandler();
        editor.getWorkspace().setZoomIndicator(null);

        // Also stops any further inset changes from auto-hidden frames.
        editor.getContext().getDockingManager().removeDockableFrameListener(autohideListener);

        // unregister throws IllegalArgumentException if the handler isn't registered
        try {
            editor.getEventBus().unregister(bridgeEditActionHandler);
        } catch (IllegalArgumentException e) {
            log.error("Could not unregister the bridge's edit action handler for a view on deactivate", e);
        }
    }

    public EditActionHandler getEditActionHandler() {
        return editActionHandler;
    }

    private void shutdownInternal() {
        // Closing runs on a SwingWorker background thread, so the caller does not wait for the
        // browser to close.
        new ShutdownBrowserTask().execute();
    }

    /**
     * Shuts down the JS bridge and closes the browser in the background via shutdownInternal().
     */
    public void shutdown() {
        // The bridge is shut down on the calling thread before the browser close is scheduled.
        log.debug("Shutting down browser instance...");
        try {
            bridge.shutdown();
            shutdownInternal();
            // Logged once the close task has been scheduled, not when the browser has actually
            // closed.
            log.debug("Successfully shut down browser instance.");
        } catch (Exception e) {
            log.warn("There was a problem shutting down browser instance", e);
        }
    }
    enum Platform {
        MAC,
        WIN,
        LINUX
    }

    /**
     * Follows one auto-hidden docking frame while it is showing and sets this panel's border so
     * the frame does not cover page content.
     */
    private class DockableFrameResizeListener extends DockableFrameAdapter implements ComponentListener {

        private DockableFrame frame;

        @Override
        public void dockableFrameAutohideShowing(DockableFrameEvent e) {
            // Remembers the frame and listens for its resizes, then recomputes the insets right
            // away.
            frame = e.getDockableFrame();
            e.getDockableFrame().addComponentListener(this);
            adjustPanelInsets();
        }

        @Override
        public void dockableFrameAutohidden(DockableFrameEvent e) {
            frame = null;
            e.getDockableFrame().removeComponentListener(this);
            // Removing the border gives the browser the full panel area again.
            BrowserPanel.this.setBorder(null);
        }

        @Override
        public void componentResized(ComponentEvent e) {
            adjustPanelInsets();
        }


        @Override
        public void componentMoved(ComponentEvent e) {
        }

        @Override
        public void componentShown(ComponentEvent e) {
        }

        @Override
        public void componentHidden(ComponentEvent e) {
        }

        /**
         * Deferred to the event queue, so the frame is checked again because it may have been
         * hidden in the meantime. The frame's bounds are converted into panel coordinates, and if
         * they overlap the panel, the inset for the dock side is set to the overlap. For example,
         * east with panel width 1000 and frame x 700 gives a right inset of 300. West with frame x
         * -10 and width 250 gives a left inset of 240.
         */
        private void adjustPanelInsets() {
            EventQueue.invokeLater(() -> {
                if (frame == null) {
                    return;
                }
                BrowserPanel panel = BrowserPanel.this;

                Rectangle frameBounds = SwingUtilities.convertRectangle(
                    frame,
                    new Rectangle(frame.getSize()),
                    panel
                );

                Rectangle panelBounds = new Rectangle(panel.getSize());

                if (DrawingUtilities.rectangleIntersects(panelBounds, frameBounds)) {
                    Insets insets = new Insets(0, 0, 0, 0);
                    switch (frame.getContext().getCurrentDockSide()) {
                        case 8: // west
                            insets.left = (frameBounds.width + frameBounds.x);
                            break;
                        case 4: // east
                            insets.right = (panelBounds.width - frameBounds.x);
                            break;
                        case 1: // north
                            insets.top = (frameBounds.height);
                            break;
                        case 2: // south
                            insets.bottom = (panelBounds.height - frameBounds.y);
                            break;
                        default:
                            break;
                    }
                    // Each overlapping update replaces the whole border. When there is no overlap,
                    // the existing border is left as it is.
                    panel.setBorder(new EmptyBorder(insets));
                }
            });
        }

    }


    /**
     * Wraps the standard paste action so the bridge handler knows where to paste for a paste
     * started from the context menu.
     */
    private class PasteAtPositionAction extends ActionDecorator {

        private final Point point;

        PasteAtPositionAction(Action action, Point point) {
            super(action);
            this.point = point;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The position is set only for the length of the wrapped call and then cleared, so
            // later pastes from elsewhere do not reuse it.
            bridgeEditActionHandler.setPastePosition(point);
            super.actionPerformed(e);
            bridgeEditActionHandler.setPastePosition(null);
        }
    }

    /**
     * Menu action, labelled with the component's name, that adds one new component at the drop
     * point.
     */
    private class CreateComponentFromTagDropAction extends AbstractAction {

        private final TagDropConfig dropConfig;
        private final NodeBrowseInfo tag;
        private final ComponentDescriptor component;
        private final Point point;

        CreateComponentFromTagDropAction(TagDropConfig dropConfig, NodeBrowseInfo tag,
                                         ComponentDescriptor component, Point point) {
            super(component.name());
            this.dropConfig = dropConfig;
            this.tag = tag;
            this.component = component;
            this.point = point;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Builds the new component from its type id, its initial props and the default meta
            // props.
            ComponentConfig config = new ComponentConfig();
            config.type = component.id();
            config.props = component.getInitialProps("");
            config.meta = PerspectiveModule.defaultMetaProps();
            Collection<DropBindingConfig> bindings = dropConfig.getBindings(component.id());
            // propConfig is set only when the drop config has bindings for this component type.
            // Each binding is bound to the dropped tag's full path.
            if (!bindings.isEmpty()) {
                PropertyConfigCollection propConfigs = new PropertyConfigCollection();
                bindings.forEach(dropBinding ->
                    propConfigs.addBinding(dropBinding.propertyPath, dropBinding.createBinding(tag.getFullPath()))
                );
                config.propConfig = propConfigs;
            }

            bridge.addComponents(Collections.singletonList(config), point);
        }

    }

    /**
     * Menu action, labelled with the view's path, that embeds a matching view configured for the
     * dropped tag.
     */
    private class CreateViewFromTagDropAction extends AbstractAction {

        private final ViewDropTargets.ViewDropTargetInfo view;
        private final NodeBrowseInfo tagInfo;
        private final Point point;

        CreateViewFromTagDropAction(ViewDropTargets.ViewDropTargetInfo view, NodeBrowseInfo tagInfo, Point point) {
            super(view.getViewPath());
            this.view = view;
            this.tagInfo = tagInfo;
            this.point = point;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ComponentConfig embeddedView = view.createComponentConfig(tagInfo);
            List<ComponentConfig> def = Collections.singletonList(embeddedView);

            // With a default size, the view is placed in a rectangle of that size at the drop
            // point. Otherwise it is placed at the point alone.
            if (view.getDefaultSize() != null) {
                Rectangle location = new Rectangle(point, view.getDefaultSize());
                bridge.addComponents(def, location);
            } else {
                bridge.addComponents(def, point);
            }
        }

    }

    /**
     * Closes the browser off the event thread. done() runs on the event thread afterwards and logs
     * the elapsed time.
     */
    class ShutdownBrowserTask extends SwingWorker<Object, Object> {

        /**
         * Both timestamps are recorded only while debug logging is enabled.
         */
        long start, stop;

        @Override
        public Object doInBackground() {
            // capture start time for debug logging
            if (log.isDebugEnabled()) start = System.nanoTime();

            // proceed with shutting down gracefully
            if (browser != null) {
                // Any navigation in progress is stopped before close is called.
                if (browser.navigation().isLoading()) {
                    log.trace("Halting in-progress browser navigation for panel shutdown.");
                    browser.navigation().stop();
                    log.trace("Browser navigation successfully halted.");
                } else {
                    log.trace("Browser navigation not pending, skipping navigation stop and proceeding to close.");
                }
                log.trace("BrowserPanel.shutdownInternal() now calling calling browser.close()");
                browser.close();
            } else {
                log.trace("BrowserPanel.shutdownInternal() did not find a valid browser to shutdown, was null.");
            }

            if (log.isDebugEnabled()) stop = System.nanoTime();

            return null;
        }

        @Override
        protected void done() {
            // log the elapsed time if debugging is enabled
            if (log.isDebugEnabled()) {
                long delta = stop - start;
                log.debugf("Browser.close() succeeded in %s ns", Long.toString(delta));
            }
        }
    }

    /**
     * A loaded flag with at most one pending action. The action runs whenever the flag turns from
     * false to true, or immediately if it is set after loading.
     */
    static class BrowserLoadingState {

        private boolean browserLoaded;
        @Nullable
        private Runnable onLoadAction;

        BrowserLoadingState() {
            browserLoaded = false;
        }

        public boolean isBrowserLoaded(){
            return browserLoaded;
        }

        /**
         * The action fires only on a false-to-true transition. For example, setting true, true
         * runs it once, while true, false, true runs it twice.
         */
        public void setBrowserLoaded(boolean isLoaded) {
            var previouslyLoaded = browserLoaded;
            browserLoaded = isLoaded;

            if (!previouslyLoaded && isLoaded) {
                fireAction();
            }
        }

        private void fireAction() {
            if (null != onLoadAction) {
                onLoadAction.run();
            }
        }

        /**
         * The action is kept after it runs, so it also runs on any later false-to-true transition.
         */
        public void whenLoaded(Runnable action) {
            onLoadAction = action;
            if (browserLoaded) {
                fireAction();
            }
        }

    }
}
