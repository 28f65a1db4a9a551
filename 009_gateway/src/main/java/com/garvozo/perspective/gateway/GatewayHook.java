/*
 * Connects the Perspective module to the gateway's lifecycle. setup builds one shared
 * PerspectiveGatewayContext (thread pools, scheduler, registries, event bus, asset managers,
 * metrics) and registers a websocket servlet and a telemetry contributor. startup then installs
 * the Jython adapter, license state, redundancy listener, module observer, pages and gauges, and
 * starts the caches; shutdown undoes this registration. Calls must run setup, then startup, then
 * shutdown, because the context and collaborators built in setup are used without null checks
 * later. Redundancy, license and module changes become events on the context's event bus, while
 * system properties read once set cache headers and websocket timeouts.
 */
package com.garvozo.perspective.gateway;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.script.DisposablePyObjectAdapter;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchEvent;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchHandler;
import com.garvozo.ignition.gateway.cobranding.CoBrandingManager;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleObserver;
import com.garvozo.ignition.gateway.model.TelemetryManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.web.WebResourceManager;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.BasicReactPanel;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.PerspectiveModuleRpc;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.gateway.action.ActionRegistryImpl;
import com.garvozo.perspective.gateway.api.ComponentModelDelegateRegistry;
import com.garvozo.perspective.gateway.api.FetchableCache;
import com.garvozo.perspective.gateway.api.FormSubmissionManager;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.PerspectiveProjectCache;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.assets.fonts.FontManagerImpl;
import com.garvozo.perspective.gateway.assets.icons.IconManagerImpl;
import com.garvozo.perspective.gateway.assets.themes.ThemeManagerImpl;
import com.garvozo.perspective.gateway.auth.token.PerspectiveAuthTokenManager;
import com.garvozo.perspective.gateway.binding.BindingRegistryImpl;
import com.garvozo.perspective.gateway.binding.ValueCache;
import com.garvozo.perspective.gateway.cache.PerspectiveProjectCacheImpl;
import com.garvozo.perspective.gateway.comm.ClientHtmlLoader;
import com.garvozo.perspective.gateway.comm.ComponentRoutes;
import com.garvozo.perspective.gateway.comm.ConfigRoutes;
import com.garvozo.perspective.gateway.comm.FetchableCacheImpl;
import com.garvozo.perspective.gateway.comm.PerspectiveWebSocketServlet;
import com.garvozo.perspective.gateway.comm.Routes;
import com.garvozo.perspective.gateway.comm.StatusRoutes;
import com.garvozo.perspective.gateway.event.GatewayInactiveChangeEvent;
import com.garvozo.perspective.gateway.event.LicenseStateChangeEvent;
import com.garvozo.perspective.gateway.event.ModuleShutdownEvent;
import com.garvozo.perspective.gateway.event.ModulesChangeEvent;
import com.garvozo.perspective.gateway.event.RedundancyStateChangeEvent;
import com.garvozo.perspective.gateway.form.FormSubmissionManagerImpl;
import com.garvozo.perspective.gateway.messages.json.HelloResponse;
import com.garvozo.perspective.gateway.messages.json.RedundancyStatus;
import com.garvozo.perspective.gateway.model.ComponentModelDelegateRegistryImpl;
import com.garvozo.perspective.gateway.script.CompiledScriptCacheImpl;
import com.garvozo.perspective.gateway.script.PerspectiveObjectAdapter;
import com.garvozo.perspective.gateway.script.PerspectiveScriptingFunctions;
import com.garvozo.perspective.gateway.script.WorkstationScriptingFunctions;
import com.garvozo.perspective.gateway.session.PerspectiveSessionMonitor;
import com.garvozo.perspective.gateway.threading.BlockingWork;
import com.garvozo.perspective.gateway.web.PerspectiveCoBrandingConfigPage;
import com.garvozo.perspective.gateway.web.PerspectiveLauncherPage;
import com.garvozo.perspective.gateway.web.PerspectiveOverviewContributor;
import com.garvozo.perspective.gateway.web.WorkstationDownloadPage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.python.core.Py;

/**
 * Also acts as a SessionMessageDispatchHandler, so a gateway-level session message is passed on to
 * the project's client sessions through handleMessage.
 */
public class GatewayHook extends AbstractGatewayModuleHook implements SessionMessageDispatchHandler {

    private final LoggerEx log = PerspectiveModule.getLogger("GatewayHook");

    /**
     * Assigned only in setup; startup, shutdown, the route and RPC hooks and most getters
     * dereference it, so they depend on setup having run first.
     */
    private PerspectiveGatewayContext context;
    private PerspectiveProjectCacheImpl perspectiveProjectCache;
    private PerspectiveScriptingFunctions scriptFunctions;
    private WorkstationScriptingFunctions workstationScriptingFunctions;
    private DisposablePyObjectAdapter pyObjectAdapter;
    private ComponentModelDelegateRegistryImpl componentModelDelegateRegistry;
    private PerspectiveAuthTokenManager authTokenManager;
    private PerspectiveLicenseState licenseState;
    private ModuleObserver moduleObserver;
    private RedundancyStateListener redundancyStateListener;
    /**
     * Volatile so a status written by onRedundancyChange on a listener callback is visible to
     * threads calling getRedundancyStatus; it stays null until the first call to
     * onRedundancyChange in startup.
     */
    private volatile RedundancyStatus redundancyStatus;
    /**
     * Starts false, so the first onRedundancyChange can never post a GatewayInactiveChangeEvent;
     * only a later true-to-false change does.
     */
    private volatile boolean active;

    /**
     * Cache-Control for .js and .css resources; max-age is in seconds, just over 28 days here.
     */
    private static final String DEFAULT_RESOURCE_CACHE_CONTROL = "public, max-age=2419400";
    /**
     * Cache-Control for images, icons and .woff fonts: 604800 seconds is 7 days, and no-transform
     * asks intermediaries not to alter the bytes.
     */
    private static final String NO_TRANSFORM_RESOURCE_CACHE_CONTROL = "public, max-age=604800, no-transform";

    /**
     * These keys are read below with Boolean.getBoolean and Long.getLong, so they are JVM system
     * properties, set with -D, not environment variables.
     */
    private static final String CLIENT_CACHE_ENV_VAR = "perspective.gateway.disableClientCaching";
    private static final String MAX_IDLE_TIME_ENV_VAR = "perspective.client.websocketChannel.maxIdleTimeMs";
    private static final String IDLE_TIME_INTERVAL_ENV_VAR = "perspective.client.websocketChannel.idleCheckIntervalMs";
    private static final String HELLO_RESPONSE_ENV_VAR = "perspective.client.connection.helloResponseTimeoutMs";

    public static final String CACHE_CONTROL_PROPERTY_KEY = "perspective.gateway.cacheControl";
    /**
     * When non-null, this replaces both default Cache-Control values in onMountedResourceRequest;
     * it is filled from the system property in startup.
     */
    private String userCacheControlSetting = null;

    private TelemetryManager.TelemetryContributor telemetryContributor;

    /**
     * This returns the hook of the module registered under the id
     * "com.garvozo.perspective". The cast assumes that module's hook is this class.
     */
    public static GatewayHook get(@Nonnull GatewayContext context) {
        return (GatewayHook) context.getModuleManager().getModule("com.garvozo.perspective").getHook();
    }

    public ComponentModelDelegateRegistry getComponentModelDelegateRegistry() {
        return componentModelDelegateRegistry;
    }

    public PerspectiveAuthTokenManager getAuthTokenManager() {
        return authTokenManager;
    }

    @Override
    public void setup(GatewayContext gatewayContext) {
        log.debug("Perspective setup()");
        // Registers the "perspective" resource bundle with this module's class loader; shutdown
        // removes it under the same name.
        BundleUtil.get().addBundle("perspective", GatewayHook.class.getClassLoader(), "perspective");

        // Built first because the collaborators below, and the resource managers, take the context
        // or its component registry.
        this.context = new PerspectiveGatewayContext(gatewayContext);

        componentModelDelegateRegistry = new ComponentModelDelegateRegistryImpl();
        perspectiveProjectCache = new PerspectiveProjectCacheImpl(gatewayContext, context.getComponentRegistry());
        scriptFunctions = new PerspectiveScriptingFunctions(context);
        workstationScriptingFunctions = new WorkstationScriptingFunctions(context);

        WebResourceManager web = gatewayContext.getWebResourceManager();
        // The servlet name "pws" must match the removeServlet call in shutdown.
        web.addServlet("pws", PerspectiveWebSocketServlet.class);

        //Set up resource managers
        context.getThemeManager().setup();
        context.getIconManager().setup();
        context.getFontManager().setup();

        moduleObserver = new PerspectiveModuleObserver();
        redundancyStateListener = new PerspectiveRedundancyStateListener();

        // The gauge supplier runs each time telemetry is gathered, counting sessions that pass the
        // Objects::nonNull filter at that moment.
        telemetryContributor = TelemetryManager.newBuilder()
            .path("ignition", "sessions")
            .add("perspective", () -> context.getSessionMonitor().getSessionCount(Objects::nonNull))
            .build();
        gatewayContext.getTelemetryManager().addTelemetryContributor(telemetryContributor);
    }

    @Override
    public void startup(LicenseState activationState) {
        log.debug("Perspective startup()");

        pyObjectAdapter = new DisposablePyObjectAdapter(new PerspectiveObjectAdapter());
        // The Disposable wrapper is kept in a field so shutdown can call dispose on the exact
        // instance registered here with Jython's adapter chain.
        Py.getAdapter().addPreClass(pyObjectAdapter);

        // Snapshot of the license at startup; notifyLicenseStateChanged replaces it later.
        licenseState = new PerspectiveLicenseState(this, activationState);

        GatewayContext gatewayContext = context.getGatewayContext();
        // The listener is added before the direct call below, which fills redundancyStatus and
        // active right away instead of waiting for the first change callback.
        gatewayContext.getRedundancyManager().addRedundancyStateListener(redundancyStateListener);
        onRedundancyChange();

        gatewayContext.getModuleManager().addModuleObserver(moduleObserver);

        gatewayContext.getWebResourceManager().getWebApplication()
            .mountPage("/perspective-launcher", PerspectiveLauncherPage.class);

        // Maker edition gets no workstation download pages; other editions mount the same page
        // class under two paths.
        if (!PlatformEdition.isMaker()) {
            gatewayContext.getWebResourceManager().getWebApplication()
                .mountPage("/workstation", WorkstationDownloadPage.class);

            gatewayContext.getWebResourceManager().getWebApplication()
                .mountPage("/perspective-workstation", WorkstationDownloadPage.class);
        }

        registerMetrics(gatewayContext.getMetricRegistry());

        context.getThemeManager().startup();
        context.getIconManager().startup();
        context.getFontManager().startup();
        // The project cache and client HTML loader start after the asset managers; shutdown stops
        // these two first.
        perspectiveProjectCache.startup();
        context.getClientHtmlLoader().startup();

        // picks up the value of the system property on startup
        String maybeCacheProperty = System.getProperty(CACHE_CONTROL_PROPERTY_KEY);
        if (maybeCacheProperty != null) {
            userCacheControlSetting = maybeCacheProperty;
        }
    }

    @Override
    public void shutdown() {
        // Posted before anything is torn down, so subscribers still see working pools, caches and
        // managers while they react.
        context.getEventBus().post(new ModuleShutdownEvent());

        // Guarded and cleared so a shutdown without a prior startup, or a repeated shutdown, does
        // not dispose a missing or already disposed adapter.
        if (pyObjectAdapter != null) {
            pyObjectAdapter.dispose();
            pyObjectAdapter = null;
        }

        context.getClientHtmlLoader().shutdown();
        perspectiveProjectCache.shutdown();

        GatewayContext gatewayContext = context.getGatewayContext();

        gatewayContext.getModuleManager().removeModuleObserver(moduleObserver);
        gatewayContext.getRedundancyManager().removeRedundancyStateListener(redundancyStateListener);
        gatewayContext.getTelemetryManager().removeTelemetryContributor(telemetryContributor);
        // Clears metrics whose names begin with "perspective", which includes the script and
        // expression timers and the property-change meter created in the context constructor.
        gatewayContext.getMetricRegistry().removeMatching(MetricFilter.startsWith("perspective"));

        context.getFontManager().shutdown();
        context.getIconManager().shutdown();
        context.getThemeManager().shutdown();
        // ExecutorService.shutdown stops new submissions but does not wait for running tasks; the
        // context and its pools are created only in setup.
        context.executorService.shutdown();
        context.queueExecutorService.shutdown();
        context.scheduler.shutdown();

        WebResourceManager webResourceManager = gatewayContext.getWebResourceManager();
        webResourceManager.removeServlet("pws");
        BundleUtil.get().removeBundle("perspective");
    }

    /**
     * Register any metrics relevant to user-facing performance or usage.
     */
    void registerMetrics(MetricRegistry registry) {
        // One builder is reused: each name call sets the metric name before getOrAddGauge, and
        // each gauge lambda reads the session monitor when the registry is sampled.
        MetricBuilder builder = MetricBuilder.newBuilder().registry(registry);

        builder.name("perspective", "sessions")
            .description("Perspective Session Count")
            .units("client sessions")
            .getOrAddGauge(() -> context.sessionMonitor.getSessionCount(Objects::nonNull));

        builder.name("perspective", "pages")
            .description("Perspective Page Count")
            .units("pages")
            .getOrAddGauge(() -> context.sessionMonitor.getPageCount());

        builder.name("perspective", "views")
            .description("Perspective View Count")
            .units("views")
            .getOrAddGauge(() -> context.sessionMonitor.getViewCount());

        builder.name("perspective", "components")
            .description("Perspective Component Count")
            .units("components")
            .getOrAddGauge(() -> context.sessionMonitor.getComponentCount());

        builder.name("perspective", "bindings")
            .description("Perspective Binding Count")
            .units("bindings")
            .getOrAddGauge(() -> context.sessionMonitor.getBindingCount());
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    @Override
    public List<String> handleMessage(SessionMessageDispatchEvent event) {
        // Concatenates the string lists returned by every client session of the event's project
        // that is itself a SessionMessageDispatchHandler; other sessions are skipped, and a
        // project with no sessions yields an empty list.
        return context.sessionMonitor.getClientSessionsForProject(event.getProject()).stream()
            .filter(s -> s instanceof SessionMessageDispatchHandler)
            .flatMap(s -> ((SessionMessageDispatchHandler) s).handleMessage(event).stream())
            .collect(Collectors.toList());
    }

    /**
     * Builds a named pool whose size comes from the system property
     * perspective.threadpool.<name>.pool-size, with worker threads wrapped by BlockingWork when
     * blocking work is allowed.
     */
    private static ExecutorService newThreadPool(String name, boolean allowBlockingWork) {
        ThreadFactory threadFactory = TPC.newThreadFactory(name, "perspective");
        if (allowBlockingWork) {
            threadFactory = BlockingWork.wrapThreadFactory(threadFactory);
        }

        String prefix = "perspective.threadpool." + name + ".";
        // A missing or unparsable value gives Integer.MAX_VALUE, and values below 1 become 1; for
        // example pool-size=0 yields a fixed pool of one thread, and pool-size=8 a fixed pool of
        // eight.
        int poolSize = Math.max(1, Integer.getInteger(prefix + "pool-size", Integer.MAX_VALUE));
        // The unbounded case uses no core threads and a SynchronousQueue, so every task is handed
        // to an idle thread or a new one, and idle threads exit after keep-alive seconds (default
        // 60, negatives clamped to 0).
        if (poolSize == Integer.MAX_VALUE) {
            long keepAliveTime = Math.max(0, Long.getLong(prefix + "keep-alive", 60L));
            return new ThreadPoolExecutor(
                0,
                poolSize,
                keepAliveTime,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                threadFactory);
        } else {
            return Executors.newFixedThreadPool(poolSize, threadFactory);
        }
    }

    /**
     * Non-static, so getProjectCache and getComponentModelDelegateRegistry read the hook's fields
     * at call time; setup assigns those after this constructor returns, so they return null until
     * then.
     */
    public class PerspectiveGatewayContext implements PerspectiveContext {

        final GatewayContext context;
        final ExecutorService executorService;
        final ExecutorService queueExecutorService;
        final ScheduledExecutorService scheduler;
        final BindingRegistryImpl bindingRegistry;
        final ActionRegistryImpl actionRegistry;
        final PerspectiveSessionMonitor sessionMonitor;
        final EventBus eventBus;

        final ThemeManagerImpl themeManager;
        final IconManagerImpl iconManager;
        final FontManagerImpl fontManager;

        final ClientHtmlLoader clientLoader;
        final ComponentRegistry componentRegistry;
        final FetchableCacheImpl fetchableCache;
        final Timer scriptTimer;
        final Timer expressionTimer;
        final Meter propertyChangeMeter;
        final ValueCache valueCache;
        final FormSubmissionManagerImpl formSubmissionManager;

        /**
         * The module's Perspective-compatible Gson plus adapters for WebAuthStatus and
         * HelloResponse; one instance is shared through getSharedGson.
         */
        final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson(b -> b.registerTypeAdapter(WebAuthStatus.class, new WebAuthStatus.GsonAdapter())
            .registerTypeAdapter(HelloResponse.class, new HelloResponse.GsonAdapter()));

        final CompiledScriptCacheImpl scriptCache;

        private PerspectiveGatewayContext(GatewayContext context) {
            this.context = context;
            // The pool names feed the property keys, for example
            // perspective.threadpool.perspective-worker.pool-size; only the worker pool permits
            // blocking work.
            this.executorService = GatewayHook.newThreadPool("perspective-worker", true);
            this.queueExecutorService = GatewayHook.newThreadPool("perspective-queue", false);

            // A single scheduler thread, shared with the ValueCache built at the end of this
            // constructor.
            scheduler = Executors.newSingleThreadScheduledExecutor(
                    TPC.newThreadFactory("perspective-scheduler", "perspective")
            );

            this.bindingRegistry = new BindingRegistryImpl();
            this.actionRegistry = new ActionRegistryImpl();

            // Guava's EventBus passes a subscriber's exception to this handler, so it is logged
            // instead of reaching the code that posted the event.
            this.eventBus = new EventBus((throwable, ctx) ->
                    log.error("Uncaught throwable in the Perspective Gateway Event Bus", throwable));

            // These managers get a context that is still being built; fields assigned later in
            // this constructor, such as sessionMonitor and clientLoader, are still null while
            // their constructors run.
            this.themeManager = new ThemeManagerImpl(this);
            this.iconManager = new IconManagerImpl(this);
            this.fontManager = new FontManagerImpl(this);

            this.sessionMonitor = new PerspectiveSessionMonitor(this);
            this.formSubmissionManager = new FormSubmissionManagerImpl(this);

            this.scriptCache = new CompiledScriptCacheImpl(context);
            this.clientLoader = new ClientHtmlLoader(this);
            this.componentRegistry = new ComponentRegistry();
            this.fetchableCache = new FetchableCacheImpl(context.getMetricRegistry());
            this.scriptTimer = new MetricBuilder()
                    .registry(context.getMetricRegistry())
                    .name("perspective.scripts")
                    .getOrAddTimer();
            this.expressionTimer = new MetricBuilder()
                    .registry(context.getMetricRegistry())
                    .name("perspective.expressions")
                    .getOrAddTimer();
            this.propertyChangeMeter = new MetricBuilder()
                    .registry(context.getMetricRegistry())
                    .name("perspective.property-changes")
                    .getOrAddMeter();
            // Built last because it needs both the scheduler and the worker executor assigned
            // above.
            this.valueCache = new ValueCache(scheduler, executorService);
        }

        @Override
        public GatewayContext getGatewayContext() {
            return context;
        }

        @Override
        public ExecutorService getExecutorService() {
            return executorService;
        }

        /**
         * Not part of PerspectiveContext, so callers need this concrete type to reach the queue
         * pool.
         */
        public ExecutorService getQueueExecutorService() {
            return queueExecutorService;
        }

        @Override
        public ScheduledExecutorService getScheduler() {
            return scheduler;
        }

        @Override
        public BindingRegistryImpl getBindingRegistry() {
            return bindingRegistry;
        }

        @Override
        public ActionRegistryImpl getActionRegistry() {
            return actionRegistry;
        }

        @Override
        public PerspectiveProjectCache getProjectCache() {
            return perspectiveProjectCache;
        }

        @Override
        public EventBus getEventBus() {
            return eventBus;
        }

        @Override
        public ThemeManagerImpl getThemeManager() {
            return themeManager;
        }

        @Override
        public IconManagerImpl getIconManager() {
            return iconManager;
        }

        @Override
        public FontManagerImpl getFontManager() {
            return fontManager;
        }

        @Override
        public Gson getSharedGson() {
            return gson;
        }

        @Override
        public FetchableCache getFetchableCache() {
            return fetchableCache;
        }

        @Override
        public FormSubmissionManager getFormSubmissionManager() {
            return formSubmissionManager;
        }

        @Override
        public PerspectiveSessionMonitor getSessionMonitor() {
            return sessionMonitor;
        }

        @Override
        public CompiledScriptCacheImpl getScriptCache() {
            return scriptCache;
        }

        public ClientHtmlLoader getClientHtmlLoader() {
            return clientLoader;
        }

        @Override
        public ComponentRegistry getComponentRegistry() {
            return componentRegistry;
        }

        @Override
        public ComponentModelDelegateRegistry getComponentModelDelegateRegistry() {
            return componentModelDelegateRegistry;
        }

        @Override
        public Timer getScriptTimer() {
            return scriptTimer;
        }

        @Override
        public Timer getExpressionTimer() {
            return expressionTimer;
        }

        @Override
        public Meter getPropertyChangeMeter() {
            return propertyChangeMeter;
        }

        @Override
        public ValueCache getValueCache() {
            return valueCache;
        }
    }

    public PerspectiveGatewayContext getContext() {
        return context;
    }

    @Nullable
    public RedundancyStatus getRedundancyStatus() {
        return redundancyStatus;
    }

    /**
     * All four callbacks ignore the module argument and post the manager's full current module
     * list, so subscribers always receive a complete list rather than a delta.
     */
    private class PerspectiveModuleObserver implements ModuleObserver {

        private List<GatewayModule> getModules() {
            return context.getGatewayContext().getModuleManager().getModules();
        }

        private void notifyModulesChanged(List<GatewayModule> modules) {
            context.getEventBus().post(new ModulesChangeEvent(modules));
        }

        public void moduleAdded(GatewayModule module) {
            notifyModulesChanged(getModules());
        }

        public void moduleStarted(GatewayModule module) {
            notifyModulesChanged(getModules());
        }

        public void moduleStopped(GatewayModule module) {
            notifyModulesChanged(getModules());
        }

        public void moduleRemoved(GatewayModule module) {
            notifyModulesChanged(getModules());
        }
    }

    /**
     * Both state and peer-connection changes go through onRedundancyChange, which posts an event
     * only if the computed status differs.
     */
    private class PerspectiveRedundancyStateListener implements RedundancyStateListener {

        @Override
        public void redundancyStateChanged(RedundancyState newState) {
            onRedundancyChange();
        }

        @Override
        public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
            onRedundancyChange();
        }
    }

    /**
     * The field is replaced before the event is posted, so getLicenseState already returns the new
     * state when subscribers run.
     */
    public void notifyLicenseStateChanged(LicenseState platformLicense) {
        PerspectiveLicenseState newLicenseState = new PerspectiveLicenseState(this, platformLicense);
        licenseState = newLicenseState;
        context.eventBus.post(new LicenseStateChangeEvent(newLicenseState));
    }

    /**
     * Builds a fresh RedundancyStatus and compares it with the previous one using equals, posting
     * RedundancyStateChangeEvent only on a difference. It then posts GatewayInactiveChangeEvent
     * only on an active-to-inactive change: true then false posts, while false then false or false
     * then true do not.
     */
    private void onRedundancyChange() {
        try {
            RedundancyManager redundancyManager = context.getGatewayContext().getRedundancyManager();
            RedundancyStatus newRedundancyStatus = new RedundancyStatus(redundancyManager);

            if (!Objects.equals(redundancyStatus, newRedundancyStatus)) {
                log.debugf("Perspective detected that redundancy status changed: %s", newRedundancyStatus);
                redundancyStatus = newRedundancyStatus;
                context.getEventBus().post(new RedundancyStateChangeEvent(redundancyManager.isActive(), redundancyStatus.toJson()));
            }

            boolean newActive = redundancyManager.isActive();
            if(!newActive && active) {
                context.getEventBus().post(new GatewayInactiveChangeEvent());
            }
            active = newActive;
        } catch (Exception e) {
            log.error("Unexpected exception checking for redundancy status", e);
        }
    }

    public PerspectiveLicenseState getLicenseState() {
        return licenseState;
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("perspective");
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // Mounts the general, component and status routes on every edition; ConfigRoutes are added
        // only when the co-branding manager reports the edition as compatible.
        new Routes(this.context, routes).mountRoutes();
        new ComponentRoutes(context).mount(routes);

        if (CoBrandingManager.isEditionCompatible()) {
            new ConfigRoutes().mount(routes);
        }

        new StatusRoutes(context, routes).mountRoutes();
    }

    @Override
    public Optional<OverviewContributor> getStatusOverviewContributor() {
        return Optional.of(new PerspectiveOverviewContributor());
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        // One doc provider is shared by both script namespaces; the functions objects were created
        // in setup.
        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();
        manager.addScriptModule("system.perspective", scriptFunctions, docProvider);
        manager.addScriptModule("system.perspective.workstation", workstationScriptingFunctions, docProvider);
    }

    @Override
    public List<? extends INamedTab> getStatusPanels() {
        return Collections.singletonList(PERSPECTIVE_STATUS_PAGE);
    }

    /**
     * The status tab renders a React bundle from the module's resources; getSearchTerms lists the
     * words that locate this tab in a search.
     */
    private static final INamedTab PERSPECTIVE_STATUS_PAGE = new AbstractNamedTab("perspective", "con", "perspective.StatusPage.Nav.Title") {
        @Override
        public WebMarkupContainer getPanel(String panelId) {
            return new BasicReactPanel(
                panelId,
                "/res/perspective/js/statuspages/perspectiveStatusPages.js",
                "perspectiveStatusPages"
            );
        }

        @Override
        public Iterable<String> getSearchTerms() {
            return Arrays.asList("perspective", "client", "project", "browser", "session", "sessions");
        }
    };

    @Override
    public PerspectiveModuleRpc getRPCHandler(ClientReqSession session, String projectName) {
        // A new RPC handler is created on each call; the project name argument is not passed to
        // it.
        return new PerspectiveModuleRpcImpl(context.getGatewayContext(), session);
    }

    @Override
    public void onMountedResourceRequest(String resourcePath, HttpServletResponse response) {
        // With caching disabled no Cache-Control header is set here. Matching is by case-sensitive
        // suffix, so "app.js" gets "public, max-age=2419400" when no user setting exists, while
        // "logo.PNG" or "font.woff2" get no header from this method.
        if (cacheEnabled) {

            if (resourcePath.endsWith(".js") || resourcePath.endsWith(".css")) {
                response.setHeader(
                    "Cache-Control",
                    userCacheControlSetting != null ? userCacheControlSetting : DEFAULT_RESOURCE_CACHE_CONTROL);
            }
            else if (resourcePath.endsWith(".ico") ||
                     resourcePath.endsWith(".jpg") ||
                     resourcePath.endsWith(".jpeg") ||
                     resourcePath.endsWith(".gif") ||
                     resourcePath.endsWith(".svg") ||
                     resourcePath.endsWith(".woff") ||
                     resourcePath.endsWith(".png")) {
                response.setHeader(
                    "Cache-Control",
                    userCacheControlSetting != null ? userCacheControlSetting : NO_TRANSFORM_RESOURCE_CACHE_CONTROL);
            }
        }
    }

    /**
     * Initialised once when the class loads: Boolean.getBoolean is true only for the value "true"
     * (any case), so a missing property leaves caching enabled.
     */
    private static final boolean cacheEnabled = !Boolean.getBoolean(CLIENT_CACHE_ENV_VAR);

    public static boolean isClientCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * A missing or unparsable property gives 120000 ms; a set value is floored at 5000, so 2000
     * becomes 5000.
     */
    private static final long maxIdleTimeMs = Optional.ofNullable(Long.getLong(MAX_IDLE_TIME_ENV_VAR))
        .map(l -> Math.max(l, 5000L))
        .orElse(120000L);

    public static long getMaxIdleTimeMs() {
        return maxIdleTimeMs;
    }

    /**
     * Defaults to 30000 ms, with a floor of 1000 ms, so 200 becomes 1000.
     */
    private static final long idleTimeIntervalMs = Optional.ofNullable(Long.getLong(IDLE_TIME_INTERVAL_ENV_VAR))
        .map(l -> Math.max(l, 1000L))
        .orElse(30000L);

    public static long getIdleTimeIntervalMs() {
        return idleTimeIntervalMs;
    }

    /**
     * Returned by getConfigCategories only on editions where co-branding is compatible.
     */
    public static final ConfigCategory PERSPECTIVE = new ConfigCategory(
        "perspective",
        "Config.Perspective.MenuTitle",
        850
    );

    /**
     * Defaults to 10000 ms; negative values become 0, and 0 itself is kept.
     */
    private static final long helloResponseTimeoutMs = Math.max(Optional.ofNullable(Long.getLong(HELLO_RESPONSE_ENV_VAR)).orElse(10000L), 0);

    public static long getHelloResponseTimeoutMs() {
        return helloResponseTimeoutMs;
    }

    @Override
    public List<? extends IConfigTab> getConfigPanels() {
        // Uses the same edition check as mountRouteHandlers, so the co-branding config page is
        // listed only where its ConfigRoutes are mounted.
        if(CoBrandingManager.isEditionCompatible()) {
            return Collections.singletonList(PerspectiveCoBrandingConfigPage.MENU_ENTRY);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<ConfigCategory> getConfigCategories() {
        if(CoBrandingManager.isEditionCompatible()) {
            return Collections.singletonList(PERSPECTIVE);
        } else {
            return Collections.emptyList();
        }
    }

}
