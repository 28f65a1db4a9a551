/*
 * Hosts the session props editor in an embedded JxBrowser page and ties it to the designer
 * project's session props resource. The constructor builds the browser and bridge, attaches
 * browser observers, subscribes to the resource, and only then queues navigation on the AWT event
 * thread. When the main frame finishes loading, the bridge is placed on the page as window._java
 * and the page's designer store is told the bridge is ready. The page then reports selection and
 * property events through the bridge, which re-posts them on the event thread to this adapter's
 * own EventBus. commit pulls the edited config back from the page and writes it to the project;
 * shutdown detaches the listener and closes the browser.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.JxBrowserUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.SingleResourceListener;
import com.garvozo.perspective.common.DesignerPageParams;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.SystemProps;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.messages.BindingEditValueUpdate;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.designer.DesignerHook;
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
import com.teamdev.jxbrowser.net.TextData;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;

import java.awt.EventQueue;
import java.awt.Point;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.Nullable;

/**
 * A {@link com.garvozo.perspective.designer.api.DesignAdapter} that uses a JxBrowser instance to render
 * the session props configuration UI.
 */
@SuppressWarnings("LoggingSimilarMessage")
public class SessionPropsAdapter extends AbstractDesignAdapter
{
    /**
     * Created per adapter, so it carries only this adapter's selection, property and
     * binding-preview events to whoever subscribes through getEventBus.
     */
    private final EventBus eventBus;
    private final Gson gson;
    private final Browser browser;
    /**
     * The same object is exposed to the page as window._java, and its ready flag gates the
     * adapter-change listener registered in the constructor.
     */
    final public SessionAdapterBridge bridge;
    private final ComponentRegistry registry;
    private final SingleResourceListener resourceListener;
    private final LoggerEx log;
    /**
     * Replaced as a whole by updateSelection on the event thread rather than mutated, except for
     * config refreshes from onSelectionConfigUpdatedInternal.
     */
    private ComponentSelection selection;

    public SessionPropsAdapter(ViewWorkspace workspace)
    {
        super(workspace.getContext());

        this.eventBus = new EventBus();
        this.log = PerspectiveModule.getLogger("SessionProps");
        this.gson = PerspectiveModule.createPerspectiveCompatibleGson();

        log.trace("Initializing session props adapter...");

        this.registry = PerspectiveDesignerInterface.get(context).getDesignerComponentRegistry();

        // The browser must exist before initializeJxBrowserEventObservers runs, because every
        // observer and network callback is attached to it.
        this.browser = workspace.getEngine().newBrowser();
        this.bridge = new SessionAdapterBridge(browser, workspace.getContext());

        initializeJxBrowserEventObservers();

        DesignableProject project = getProject();
        // The page params carry the project name and the page kind; they are serialized with the
        // Perspective-compatible Gson and sent as the request body of the page load.
        DesignerPageParams config = new DesignerPageParams(project.getName(), "session-props");
        String json = gson.toJson(config);

        String url = ViewWorkspace.getDesignUrl();

        log.debugf("Posting json payload to designer page at '%s', value %s", url, json);

        // The Content-Type header marks the uploaded body as JSON, so the design page receives the
        // params without any query string.
        LoadUrlParams loadParams = LoadUrlParams.newBuilder(url)
            .addExtraHeader(HttpHeader.of("Content-Type", "application/json"))
            .uploadData(TextData.of(json))
            .build();

        // Both resource callbacks route to onResourceChanged, so any change to the session props
        // resource is pushed to the page; the third, no-argument callback does nothing.
        resourceListener = SingleResourceListener.create(
            SessionPropsConfig.RESOURCE_TYPE.rootPath(),
            this::onResourceChanged,
            this::onResourceChanged,
            () -> {
            }
        );

        project.addResourceListener(resourceListener);

        // Starts with an empty selection and a null root path, so getSelection returns a value
        // before the page has reported anything.
        selection = new ComponentSelection(this, null, Collections.emptyList(), registry);

        // If future changes to session props adapter support multiple session props, we should consider calling
        // updateSessionSelection() when switching session props so that a session mode properties menu accurately
        // reflects available session props and their current values.
        workspace.addDesignAdapterChangeListener(
            newAdapter -> {
                // ready only becomes true after the page has reported a selection, so this avoids
                // calling a store function on a page that is not yet loaded.
                if (newAdapter == this && bridge.ready) {
                    EDTUtil.coalescingInvokeLater(bridge::updateSessionSelection);
                }
            }
        );

        // Navigation is queued last, so the resource listener and browser observers are already
        // registered when the first FrameLoadFinished arrives.
        EventQueue.invokeLater(() -> {
            log.debugf("Loading designer url %s", loadParams.url());
            browser.navigation().loadUrl(loadParams);
        });
    }

    private void maybeInitBrowserLifecycleLoggers()
    {
        // Lifecycle logging is attached only when debug logging is on at construction time;
        // enabling debug later does not add it.
        if (log.isDebugEnabled()) {
            JxBrowserUtil.initNavLifecycleObserverLogging(browser, null);
        }
    }

    private void initializeJxBrowserEventObservers()
    {
        maybeInitBrowserLifecycleLoggers();

        log.trace("Initializing JxBrowser event observers");

        // Console output from the page, including its errors, is copied into this logger at info
        // level.
        browser.on(ConsoleMessageReceived.class, msgEvent -> {
            log.info(msgEvent.consoleMessage().message());
        });

        // inject header callback
        browser.engine().network().set(BeforeStartTransactionCallback.class, DesignerSessionHeaders::beforeStartTransaction);

        // Certificate checks for the page's HTTPS traffic are delegated to
        // JxBrowserUtil.verifyCertificate.
        browser.engine().network().set(VerifyCertificateCallback.class, JxBrowserUtil::verifyCertificate);

        browser.navigation().on(FrameLoadFinished.class, event -> {
            // Loads in child frames are ignored; only the main document gets the bridge injected.
            if (event.frame().isMain()) {
                log.trace("FrameLoadFinished on sessionPropsAdapter.");
                browser.mainFrame().ifPresentOrElse(
                    frame -> {
                        log.trace("Frame present on sessionPropAdapter 'FrameLoadFinished...'");
                        // The window object is read by evaluating script, which can yield null,
                        // hence the checks below.
                        JsObject window = (JsObject) frame.executeJavaScript("window");

                        if (window != null) {
                            log.debug("Frame loaded, injecting java bridge into designer page...");
                            window.putProperty("_java", bridge);
                        } else {
                            log.warn("FrameDocumentLoadFinished and window was not detected in browser.");
                        }

                        // setBridgeReady is called only after _java has been set, so the store can
                        // use the bridge as soon as it is told it is ready.
                        if (window != null && window.hasProperty("_java")) {
                            window.property("_designerStore").ifPresentOrElse(
                                store -> {
                                    log.debug("Calling setBridgeReady() on the designer store.");
                                    store.call("setBridgeReady");
                                    log.trace("DesignerStore.setBridgeReady() executed.");
                                },
                                () -> log.warn("No designer store found on window!")
                            );
                        }
                    },
                    () -> log.info("The main frame was not present!")
                );
            }
        });
    }

    private void onResourceChanged(Resource resource)
    {
        try {
            // Parsing runs first, so a resource that cannot be read fails before the RPC call and
            // before the page is updated.
            SessionPropsConfig newConfig = SessionPropsConfig.fromProjectResource(resource);
            DesignerHook.get(getContext()).getRpc().designerSessionPropsChanged(resource);
            bridge.updateSessionPropConfig(newConfig);
        }
        catch (Exception ex) {
            // Any failure is logged and swallowed, so one bad resource change neither stops the
            // listener nor reaches the caller.
            log.warn("Unable to update session props.", ex);
        }
    }


    public void commit()
    {
        try {
            // Disabled while saving so that writing the resource below does not echo back into
            // onResourceChanged and the page; the finally block re-enables it on every path.
            this.resourceListener.setEnabled(false);

            // Blocks the calling thread until the page returns its config or the
            // DESIGNER_SAVE_TIMEOUT value in seconds expires; a non-string result throws and is
            // reported by the generic catch.
            SessionPropsConfig propsConfig = bridge.getForSave()
                .thenApply(jxValue -> gson.fromJson(jxValue.asString().orElseThrow(), SessionPropsConfig.class))
                .get(SystemProps.DESIGNER_SAVE_TIMEOUT.getValue(), TimeUnit.SECONDS);

            // The config is re-serialized through SessionPropsConfig, so only fields that type
            // knows are stored.
            String newJson = gson.toJson(propsConfig);
            ResourcePath path = SessionPropsConfig.RESOURCE_TYPE.rootPath();
            // clearData removes any other data entries, leaving props.json as the resource's only
            // data.
            getProject().createOrModify(
                path,
                builder -> builder
                    .setApplicationScope(1)
                    .clearData()
                    .putData("props.json", newJson)
            );
        }
        catch (TimeoutException timeout) {
            // The message names both the timeout in seconds and the Designer property key that
            // controls it.
            ErrorUtil.showError(
                """
                    Unable to save session props in %s seconds.
                    Consider specifying a longer timeout via the '%s' Designer property.
                """.formatted(
                    SystemProps.DESIGNER_SAVE_TIMEOUT.getValue(),
                    SystemProps.DESIGNER_SAVE_TIMEOUT.key
                ),
                timeout
            );
        }
        catch (Exception e) {
            ErrorUtil.showError("Unable to save session props.", e);
        }
        finally {
            this.resourceListener.setEnabled(true);
        }
    }

    @Override
    public JavaJsBridge getBridge()
    {
        return bridge;
    }

    public void shutdown()
    {
        try {
            // The listener is detached first, so no change callback reaches the bridge or browser
            // while they are closing.
            getProject().removeResourceListener(resourceListener);
            bridge.shutdown();
            // Closing only when the browser is still open lets shutdown run more than once without
            // trying a second close.
            if(browser != null && !browser.isClosed()) {
                log.trace("Closing browser for session props.");
                browser.close();
            }
            else {
                log.tracef("Session props did not have an open browser to close during shutdown.");
            }
        } catch (Exception ex){
            log.warnf("Unable to shut down browser.", ex);
        }
    }

    @Override
    public EventBus getEventBus()
    {
        return eventBus;
    }

    @Override
    public ComponentSelection getSelection()
    {
        return selection;
    }

    /**
     * Runs on the event thread (queued by onSelectionChangeInternal), so subscribers receive
     * SelectionChangeEvent on that thread.
     */
    private void updateSelection(String rootViewPath, List<ComponentDetails> details)
    {
        selection = new ComponentSelection(this, rootViewPath, details, registry);
        eventBus.post(new SelectionChangeEvent(selection));
    }

    @Override
    public CompletableFuture<List<String>> getSymbolicPath(String indexPath)
    {
        // Every index path resolves to the single symbolic path "session", matching how
        // alterPropertyConfig rewrites component paths.
        return CompletableFuture.completedFuture(Collections.singletonList("session"));
    }

    @Override
    public ViewStructure getViewStructure()
    {
        return null;
    }

    @Override
    public void alterViewPermissions(PermissionsConfig config)
    {

    }

    @Override
    public void alterPropertyConfig(PropertyConfigChange change, boolean createUndoAction)
    {
        // All changes are global to session props, so drop the index path and replace with "session"
        super.alterPropertyConfig(change.alterComponentPath("session"), createUndoAction);
    }

    @Override
    public @Nullable DeepSelection getDeepSelection()
    {
        return null;
    }

    @Override
    public @Nullable JsObject getDesignerComponentStore()
    {
        return null;
    }

    /**
     * Bridge callbacks for views, pipes, structure, deep selection and context menus return null
     * or do nothing, since this page has none; the selection and property callbacks move their
     * work onto the event thread.
     */
    public class SessionAdapterBridge extends JavaJsBridge
    {
        /**
         * Volatile because it is written from the page callback thread and read on the event
         * thread by the adapter-change listener.
         */
        volatile public boolean ready = false;

        SessionAdapterBridge(Browser browser, DesignerContext context)
        {
            super(browser, context);
        }

        private void updateSessionSelection()
        {
            invokeStoreFunction("updateSessionSelection");
        }

        /**
         * Returns the {@link SessionPropsConfig} of the current project.
         *
         * @return the session props configuration used by this adapter bridge.
         */
        @Override
        protected SessionPropsConfig getSessionPropsInternal()
        {
            // When the project has no session props resource, fromProjectResource receives null.
            ResourceCollection project = getProject();
            return SessionPropsConfig.fromProjectResource(project
                .getSingletonResource(SessionPropsConfig.RESOURCE_TYPE)
                .orElse(null)
            );
        }

        private void updateSessionPropConfig(SessionPropsConfig sessionPropsConfig)
        {
            // Only the propConfig part is sent, as a JSON string argument to the store's
            // updateSessionPropConfig function.
            String propConfigJson = PerspectiveModule.createPerspectiveCompatibleGson()
                .toJson(sessionPropsConfig.propConfig);

            invokeStoreFunction("updateSessionPropConfig", propConfigJson);
        }

        @Override
        protected String getViewPathInternal()
        {
            return null;
        }

        @Override
        protected ViewConfig getViewConfigInternal()
        {
            return null;
        }

        @Override
        protected String getBridgeDesc()
        {
            return "Session Props";
        }

        @Override
        protected DesignerContext getContextInternal()
        {
            return context;
        }

        @Override
        protected ViewConfig getViewConfigInternal(String resourcePath)
        {
            return null;
        }

        @Override
        protected void onPipeModeChangeInternal(String pipeMode)
        {

        }

        @Override
        protected void onPipeSelectionChangeInternal(List<PipeSelectionDetail> details, boolean replaceComponentSelection)
        {

        }

        @Override
        protected void onSelectionChangeInternal(String rootViewPath, List<ComponentDetails> details)
        {
            // The first selection report from the page is what marks the bridge ready.
            ready = true;
            EventQueue.invokeLater(() -> updateSelection(rootViewPath, details));
        }

        @Override
        protected void onSelectionPropertyChangeInternal(SelectionPropertyUpdateEvent event)
        {
            EventQueue.invokeLater(() -> eventBus.post(event));
        }

        @Override
        protected void onSelectionConfigUpdatedInternal(List<ComponentDetails> details)
        {
            // Refreshes the configs of the current selection object without posting a new
            // SelectionChangeEvent.
            EventQueue.invokeLater(() -> selection.updateConfigs(details));
        }

        @Override
        protected void onBindingPreviewValueInternal(BindingEditValueUpdate event)
        {
            EventQueue.invokeLater(() -> eventBus.post(event));
        }

        @Override
        protected void onStructureChangeInternal(ViewStructure viewStructure)
        {

        }

        @Override
        protected void onDeepSelectionChangeInternal(DeepSelection deepSelection, JsObject storeObject)
        {

        }

        @Override
        protected void onDeepSelectionPropsUpdatedInternal(DeepSelectionUpdateEvent event)
        {

        }

        @Override
        protected void onContextMenuInternal(Point point, boolean canConvertToDrawing, boolean isDrawing, boolean isSvg,
            boolean isView)
        {

        }

        @Override
        public void alterViewPermissions(PermissionsConfig permissionsConfig)
        {
        }

        @Override
        public CompletableFuture<PermissionsConfig> getViewPermissions()
        {
            // Completes immediately with null, as session props carry no view permissions.
            return CompletableFuture.completedFuture(null);
        }
    }

    private DesignableProject getProject()
    {
        // Fails with IllegalStateException when the designer context has no project, which the
        // constructor, commit and shutdown all rely on.
        return Optional.of(context)
            .map(DesignerContext::getProject)
            .orElseThrow(() -> new IllegalStateException("project missing from context"));
    }
}
