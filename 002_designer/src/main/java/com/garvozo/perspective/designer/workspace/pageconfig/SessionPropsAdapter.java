/*
 * Edits the project's single session-props resource through its own embedded browser page. The
 * constructor creates the browser, registers its observers, posts a JSON page-params payload to
 * the designer URL, and listens for changes to the session-props resource. Once the main frame has
 * loaded, the inner bridge is injected as window._java and the page's designer store is told the
 * bridge is ready. Calls from the page land on the bridge, which moves onto the AWT event thread
 * to rebuild the selection or post events on this adapter's own EventBus. Resource changes go the
 * other way: they are reported to the gateway by RPC and pushed into the page. commit reads the
 * page's config back and writes it with the resource listener disabled.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.JxBrowserUtil;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.SingleProjectResourceListener;
import com.garvozo.perspective.common.DesignerPageParams;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.PerspectiveModuleRpc;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.messages.BindingEditValueUpdate;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.perspective.designer.model.ViewStructure;
import com.garvozo.perspective.designer.workspace.ComponentDetails;
import com.garvozo.perspective.designer.workspace.ComponentSelection;
import com.garvozo.perspective.designer.workspace.DeepSelection;
import com.garvozo.perspective.designer.workspace.DesignerSessionHeaders;
import com.garvozo.perspective.designer.workspace.JavaJsBridge;
import com.garvozo.perspective.designer.workspace.PipeSelectionDetail;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.events.DeepSelectionUpdateEvent;
import com.garvozo.perspective.designer.workspace.events.SelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.SelectionPropertyUpdateEvent;
import com.garvozo.perspective.designer.workspace.propertyeditor.AbstractDesignAdapter;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.LoadUrlParams;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;

import java.awt.EventQueue;
import java.awt.Point;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Design adapter for editing the Session Props resource type, backed by its own browser
 * and a bridge to the designer page.
 */
public class SessionPropsAdapter extends AbstractDesignAdapter {

    /**
     * Private to this adapter: selection changes, selection property updates and binding preview
     * values from the page are posted here on the AWT thread, and getEventBus hands it to
     * subscribers.
     */
    private final EventBus eventBus = new EventBus();

    /**
     * Built by the module's Perspective-compatible factory; used both for the page-params POST
     * body and to re-serialize the config in commit.
     */
    private final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();

    private final Browser browser;

    /**
     * Public so the workspace's adapter-change listener in the constructor can read its ready
     * flag.
     */
    public final SessionAdapterBridge bridge;

    private final ComponentRegistry registry;

    private final SingleProjectResourceListener resourceListener;

    private final LoggerEx log = PerspectiveModule.getLogger("SessionProps");

    /**
     * Replaced whole by updateSelection each time the page reports a selection; only updateConfigs
     * changes an existing instance in place.
     */
    private ComponentSelection selection;

    public SessionPropsAdapter(ViewWorkspace workspace) {
        super(workspace.getContext());

        log.trace("Initializing session props adapter...");
        registry = PerspectiveDesignerInterface.get(context).getDesignerComponentRegistry();
        browser = workspace.getEngine().newBrowser();
        // The bridge wraps the browser, so it can only be built after newBrowser has returned.
        bridge = new SessionAdapterBridge(browser);

        // Observers are attached here, while the actual navigation is queued below with
        // invokeLater. This means the FrameLoadFinished handler that injects the bridge is in
        // place before the first load.
        initializeJxBrowserEventObservers();

        DesignableProject project = getProject();
        // The payload carries the project name and the fixed page id "session-props". It is
        // serialized to JSON and sent as the POST body of the initial page request.
        DesignerPageParams config = new DesignerPageParams(project.getName(), "session-props");
        String json = gson.toJson(config);
        String url = ViewWorkspace.getDesignUrl(context);

        log.debugf("Posting json payload to designer page at '%s', value %s", url, json);

        LoadUrlParams loadParams = LoadUrlParams.newBuilder(url)
            .addExtraHeader(HttpHeader.of("Content-Type", "application/json"))
            .postData(json)
            .build();

        // Watches the session-props root path, and both added and modified resources go to
        // onResourceChanged. A removal runs an empty callback, so the page keeps its last config.
        resourceListener = SingleProjectResourceListener.create(
            SessionPropsConfig.RESOURCE_TYPE.rootPath(),
            this::onResourceChanged,
            this::onResourceChanged,
            () -> { /* Does not support removals */}
        );
        project.addProjectResourceListener(resourceListener);

        // Starts with a null path and no components, so getSelection returns a non-null selection
        // before the page has reported anything.
        selection = new ComponentSelection(this, null, Collections.emptyList(), registry);

        // refresh the session selection when this adapter becomes the active one
        workspace.addDesignAdapterChangeListener(newAdapter -> {
            // Refreshes only when this adapter is the one that became active and the page has
            // already sent at least one selection change. The coalescing invoke collapses repeated
            // requests into one call on the event thread.
            if (newAdapter == this && bridge.ready) {
                EDTUtil.coalescingInvokeLater(bridge::updateSessionSelection);
            }
        });

        // Loading the URL and reading the remote-debugging URL are queued onto the AWT event
        // queue, so they run after the constructor has returned.
        EventQueue.invokeLater(() -> {
            log.debugf("Loading designer url %s", loadParams.url());
            browser.navigation().loadUrl(loadParams);

            // look up the remote debugging host
            browser.devTools().remoteDebuggingUrl().ifPresentOrElse(
                    debugUrl -> log.info("Session props debug url: " + debugUrl),
                    () -> log.warn("Debug url was not found!")
            );
        });
    }

    private void maybeInitBrowserLifecycleLoggers() {
        // Navigation lifecycle logging is attached only when debug logging is on at construction
        // time.
        if (log.isDebugEnabled()) {
            JxBrowserUtil.initNavLifecycleObserverLogging(browser, null);
        }
    }

    private void initializeJxBrowserEventObservers() {
        maybeInitBrowserLifecycleLoggers();

        log.trace("Initializing JxBrowser event observers");
        // Every console message from the page is copied to this adapter's log at info level.
        browser.on(ConsoleMessageReceived.class, msgEvent -> {
            log.info(msgEvent.consoleMessage().message());
        });

        // attach the designer session id to every request to the gateway
        browser.engine().network().set(BeforeStartTransactionCallback.class, DesignerSessionHeaders::beforeStartTransaction);

        // Certificate checks are set on the engine's network, not on this browser alone, and each
        // one is delegated to JxBrowserUtil.
        browser.engine().network().set(
                VerifyCertificateCallback.class,
                params -> {
                    return JxBrowserUtil.verifyCertificate(params);
                }
        );

        // assign the js bridge object once the main frame has finished loading
        browser.navigation().on(FrameLoadFinished.class, event -> {
            // Loads of child frames are ignored; only the main frame's load triggers bridge
            // injection.
            if (event.frame().isMain()) {
                log.trace("FrameLoadFinished on sessionPropsAdapter.");
                browser
                        .mainFrame()
                        .ifPresentOrElse(frame -> {
                            log.trace("Frame present on sessionPropAdapter 'FrameLoadFinished...'");

                            // The window object is obtained by evaluating "window" in the frame; a
                            // null result skips injection and is logged as a warning.
                            JsObject window = (JsObject) frame.executeJavaScript("window");
                            if (window != null) {
                                log.debug("Frame loaded, injecting java bridge into designer page...");
                                window.putProperty("_java", bridge);
                            } else {
                                log.warn("FrameDocumentLoadFinished and window was not detected in browser.");
                            }

                            // setBridgeReady is called only after _java is confirmed on the
                            // window, so the store never hears ready without the bridge in place.
                            // A missing _designerStore is logged, not raised.
                            if (window != null && window.hasProperty("_java")) {
                                window.<JsObject>property("_designerStore").ifPresentOrElse(
                                    store -> {
                                        log.debug("Calling setBridgeReady() on the designer store.");
                                        store.call("setBridgeReady");
                                        log.trace("DesignerStore.setBridgeReady() executed.");
                                    },
                                    () -> log.warn("No designer store found on window!"));
                            }
                        }, () -> log.info("The main frame was not present!"));
            }
        });
    }

    private void onResourceChanged(ProjectResource resource) {
        try {
            // Parsing comes first, so if the resource cannot be read, neither the gateway RPC nor
            // the page update happens. Any exception in the whole handler is logged as a warning
            // and swallowed.
            SessionPropsConfig newConfig = SessionPropsConfig.fromProjectResource(resource);

            // RPC a message back out to the GW:
            PerspectiveModuleRpc perspectiveRpc = ModuleRPCFactory.create(
                    "com.garvozo.perspective",
                    PerspectiveModuleRpc.class
            );

            perspectiveRpc.designerSessionPropsChanged(resource);

            // Send over and update the session props config in the UI bridge
            bridge.updateSessionPropConfig(newConfig);
        } catch (Exception ex) {
            log.warn("Unable to update session props.", ex);
        }
    }

    ////////////////////
    // DESIGN ADAPTER //
    ////////////////////

    public void commit() {
        try {
            // The listener is off while the page's config is fetched and written. The finally
            // block turns it back on whether the save succeeds, fails or times out.
            resourceListener.setEnabled(false);
            // Asks the page for its current JSON and parses it into a SessionPropsConfig, blocking
            // the caller for at most 20 seconds. A timeout or parse error drops into the catch,
            // and nothing is written.
            SessionPropsConfig propsConfig = bridge.getForSave((json, gson) -> gson.fromJson(json, SessionPropsConfig.class))
                                                   .get(20, TimeUnit.SECONDS);


            // Re-serializing with this adapter's Gson gives the saved JSON that serializer's
            // layout, whatever the page sent.
            String newJson = gson.toJson(propsConfig);

            ResourcePath path = SessionPropsConfig.RESOURCE_TYPE.rootPath();

            // clearData runs before putData, so after the save the resource holds props.json
            // (UTF-8) as its only data file.
            getProject().createOrModify(path, (builder) -> builder
                    .setApplicationScope(1)
                    .clearData()
                    .putData("props.json", newJson.getBytes(StandardCharsets.UTF_8))
            );
        } catch (Exception e) {
            log.warn("Unable to obtain session props for save.", e);
        } finally {
            resourceListener.setEnabled(true);
        }
    }

    @Override
    public JavaJsBridge getBridge() {
        return bridge;
    }

    public void shutdown() {
        try {
            // The listener is removed first, so no resource change reaches a closed browser. Close
            // is skipped if the browser is already closed, and failures are logged, not rethrown.
            getProject().removeProjectResourceListener(resourceListener);
            if (browser != null && !browser.isClosed()) {
                log.trace("Closing browser for session props.");
                browser.close();
            } else {
                log.tracef("Session props did not have an open browser to close during shutdown.");
            }
        } catch (Exception ex) {
            log.warnf("Unable to shut down browser.", ex);
        }
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public ComponentSelection getSelection() {
        return selection;
    }


    ////////////////////
    // BRIDGE IMPL /////
    ////////////////////

    public class SessionAdapterBridge extends JavaJsBridge {
        /**
         * Set true by the first selection change from the page and read in the workspace's
         * adapter-change listener. Volatile makes that write visible across the threads involved.
         */
        public volatile boolean ready = false;

        SessionAdapterBridge(Browser browser) {
            // context is the enclosing adapter's field, so the bridge shares the adapter's
            // designer context.
            super(browser, context);
        }

        @Override
        protected String getViewPathInternal() {
            // session props path is hardcoded,
            // so this is never really necessary
            return null;
        }

        @Override
        protected ViewConfig getViewConfigInternal() {
            // not needed for session props
            return null;
        }

        @Override
        public void alterViewPermissions(PermissionsConfig permissionsConfig) {
            // session props have no view permissions to alter
        }

        @Override
        public CompletableFuture<PermissionsConfig> getViewPermissions() {
            // Already completed with null, so callers get no permissions without waiting.
            return CompletableFuture.completedFuture(null);
        }

        /**
         * Pushes the current session prop selection state to the UI.
         */
        private void updateSessionSelection() {
            // Calls the page store's function with no arguments; the page decides what selection
            // state to show.
            invokeStoreFunction("updateSessionSelection");
        }

        @Override
        protected SessionPropsConfig getSessionPropsInternal() {
            // Reads the project's singleton session-props resource fresh on every call instead of
            // caching the config.
            Project project = getProject();

            return SessionPropsConfig.fromProjectResource(
                    (ProjectResource) project.getSingletonResource(SessionPropsConfig.RESOURCE_TYPE)
                            .orElse(null)
            );
        }

        private void updateSessionPropConfig(SessionPropsConfig sessionPropsConfig) {
            // Only the propConfig part of the config is serialized and sent to the store, using a
            // newly created compatible Gson each time.
            String propConfigJson = PerspectiveModule.createPerspectiveCompatibleGson()
                    .toJson(sessionPropsConfig.propConfig);

            // Now we should call a function on the store object in the browser:
            invokeStoreFunction("updateSessionPropConfig", propConfigJson);
        }

        @Override
        protected ViewConfig getViewConfigInternal(String resourcePath) {
            // not needed for session props
            return null;
        }

        @Override
        protected void onStructureChangeInternal(ViewStructure structure) {
            // unused in Session props UI
        }

        @Override
        protected void onPipeModeChangeInternal(String pipeMode) {
            // unused in Session props UI
        }

        @Override
        protected void onPipeSelectionChangeInternal(List<PipeSelectionDetail> details, boolean replaceComponentSelection) {
            // unused in Session props UI
        }

        @Override
        protected void onDeepSelectionChangeInternal(DeepSelection deepSelection, JsObject storeObject) {
            // unused in Session props UI
        }

        @Override
        protected void onDeepSelectionPropsUpdatedInternal(DeepSelectionUpdateEvent event) {
            // unused in Session props UI
        }

        @Override
        protected void onContextMenuInternal(Point point, boolean canConvertToDrawing, boolean isDrawing,
                                             boolean isSvg, boolean isView) {
            // unused in Session props UI
        }

        @Override
        protected DesignerContext getContextInternal() {
            return context;
        }

        @Override
        protected void onSelectionChangeInternal(String s, List<ComponentDetails> list) {
            // the first selection change marks the bridge as ready
            this.ready = true;
            // The selection is rebuilt on the AWT thread, so ComponentSelection and
            // SelectionChangeEvent subscribers are touched only there.
            EventQueue.invokeLater(() -> updateSelection(s, list));
        }

        @Override
        protected void onSelectionPropertyChangeInternal(SelectionPropertyUpdateEvent selectionPropertyUpdateEvent) {
            // Page property updates are re-posted unchanged on the adapter's EventBus, from the
            // AWT thread.
            EventQueue.invokeLater(() -> eventBus.post(selectionPropertyUpdateEvent));
        }

        @Override
        protected void onSelectionConfigUpdatedInternal(List<ComponentDetails> list) {
            // Unlike a selection change, a config update mutates the current selection in place.
            // It therefore applies to whichever selection is current when the queued task runs.
            EventQueue.invokeLater(() -> selection.updateConfigs(list));
        }

        @Override
        protected void onBindingPreviewValueInternal(BindingEditValueUpdate bindingEditValueUpdate) {
            EventQueue.invokeLater(() -> eventBus.post(bindingEditValueUpdate));
        }


        @Override
        protected String getBridgeDesc() {
            return "Session Props";
        }
    }


    private void updateSelection(String path, List<ComponentDetails> componentDetailsList) {
        // A new selection is built from the page's path and details, stored, and then announced.
        // Subscribers receiving the event therefore see the same object that getSelection returns.
        selection = new ComponentSelection(this, path, componentDetailsList, registry);
        eventBus.post(new SelectionChangeEvent(selection));
    }

    @Override
    public CompletableFuture<List<String>> getSymbolicPath(String indexPath) {
        // Whatever indexPath is passed, the symbolic path is the single segment "session",
        // matching the path forced in alterPropertyConfig.
        return CompletableFuture.completedFuture(Collections.singletonList("session"));
    }


    /////
    // Overridden because this path is a constant... no alterations needed.
    /////

    @Override
    public ViewStructure getViewStructure() {
        // Session props have no view tree, so callers must handle a null structure.
        return null;
    }

    @Override
    public void alterViewPermissions(PermissionsConfig config) {}

    @Override
    public void alterPropertyConfig(PropertyConfigChange change, boolean createUndoAction) {
        // hardcode the path for session props to easily make alterations
        super.alterPropertyConfig(change.alterComponentPath("session"), createUndoAction);
    }

    @Override
    @Nullable
    public DeepSelection getDeepSelection() {
        return null;
    }

    @Nullable
    @Override
    public JsObject getDesignerComponentStore() {
        return null;
    }

    private DesignableProject getProject() {
        // Throws IllegalStateException when the context has no project. A null context would
        // instead fail in Optional.of with a NullPointerException.
        return Optional.of(context)
            .map(DesignerContext::getProject)
            .orElseThrow(() -> new IllegalStateException("project missing from context"));
    }
}
