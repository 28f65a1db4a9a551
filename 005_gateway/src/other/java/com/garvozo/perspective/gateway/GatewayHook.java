/*
 * Acts as the Perspective module's gateway lifecycle hook and owns the shared
 * PerspectiveGatewayContext, which holds the thread pools, scheduler, registries, asset managers,
 * session monitor, event bus and metrics used across the module. setup builds that context,
 * registers the "pws" servlet and navigation pages, runs asset migrations, and prepares the auth
 * token manager; startup must follow, since it uses those objects to register listeners, metrics
 * and entities and to start each manager. shutdown undoes this work, largely in reverse order. In
 * between, the hook tracks redundancy and license state and broadcasts changes on the event bus.
 * It also supplies routes, script modules, RPC and Cache-Control headers for mounted resources.
 */
package com.garvozo.perspective.gateway;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.script.DisposablePyObjectAdapter;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextStartup;
import com.garvozo.ignition.gateway.auth.token.AuthTokenManager;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecordStore;
import com.garvozo.ignition.gateway.auth.token.EncryptedWebAuthUserContextGsonAdapter;
import com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRecord;
import com.garvozo.ignition.gateway.auth.token.SystemPropertiesConfig;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchEvent;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchHandler;
import com.garvozo.ignition.gateway.cobranding.CoBrandingManager;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropsRegistry;
import com.garvozo.ignition.gateway.model.TelemetryManager;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.web.WebResourceManager;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.SystemProps;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.rpc.PerspectiveModuleRpc;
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
import com.garvozo.perspective.gateway.auth.token.PerspectiveAuthTokenRoutes;
import com.garvozo.perspective.gateway.binding.BindingRegistryImpl;
import com.garvozo.perspective.gateway.binding.ValueCache;
import com.garvozo.perspective.gateway.cache.PerspectiveProjectCacheImpl;
import com.garvozo.perspective.gateway.comm.ApiRoutes;
import com.garvozo.perspective.gateway.comm.ClientHtmlLoader;
import com.garvozo.perspective.gateway.comm.ComponentRoutes;
import com.garvozo.perspective.gateway.comm.ConfigRoutes;
import com.garvozo.perspective.gateway.comm.FetchableCacheImpl;
import com.garvozo.perspective.gateway.comm.OfflineRoutes;
import com.garvozo.perspective.gateway.comm.PerspectiveWebSocketServlet;
import com.garvozo.perspective.gateway.comm.Routes;
import com.garvozo.perspective.gateway.event.GatewayInactiveChangeEvent;
import com.garvozo.perspective.gateway.event.LicenseStateChangeEvent;
import com.garvozo.perspective.gateway.event.ModuleShutdownEvent;
import com.garvozo.perspective.gateway.event.RedundancyStateChangeEvent;
import com.garvozo.perspective.gateway.form.FormSubmissionManagerImpl;
import com.garvozo.perspective.gateway.messages.json.HelloResponse;
import com.garvozo.perspective.gateway.messages.json.RedundancyStatus;
import com.garvozo.perspective.gateway.model.ComponentModelDelegateRegistryImpl;
import com.garvozo.perspective.gateway.rpc.PerspectiveGatewayRpc;
import com.garvozo.perspective.gateway.script.CompiledScriptCacheImpl;
import com.garvozo.perspective.gateway.script.PerspectiveObjectAdapter;
import com.garvozo.perspective.gateway.script.PerspectiveScriptingFunctions;
import com.garvozo.perspective.gateway.script.WorkstationScriptingFunctions;
import com.garvozo.perspective.gateway.session.PerspectiveSessionMonitor;
import com.garvozo.perspective.gateway.threading.BlockingWork;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.InstantSource;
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
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;

/**
 * Gateway entry point for the Perspective module. This class has interactions with almost all components of Perspective
 * on the gateway. If you don't know where something is, it's probably here somewhere.
 */
public class GatewayHook extends AbstractGatewayModuleHook implements SessionMessageDispatchHandler {

    private final LoggerEx log = PerspectiveModule.getLogger("GatewayHook");
    private PerspectiveGatewayContext context;
    private PerspectiveProjectCacheImpl perspectiveProjectCache;
    private PerspectiveScriptingFunctions scriptFunctions;
    private WorkstationScriptingFunctions workstationScriptingFunctions;
    private DisposablePyObjectAdapter pyObjectAdapter;
    private ComponentModelDelegateRegistryImpl componentModelDelegateRegistry;
    private PerspectiveLicenseState licenseState;
    private RedundancyStateListener redundancyStateListener;
    /**
     * Replaced, never mutated, by onRedundancyChange. It is volatile so threads reading it through
     * getRedundancyStatus see the latest snapshot, and it stays null until startup performs the
     * first check.
     */
    private volatile RedundancyStatus redundancyStatus;
    /**
     * Remembers the last observed active flag, so onRedundancyChange can tell an
     * active-to-inactive transition apart from a steady inactive state; it starts false.
     */
    private volatile boolean active;
    /**
     * Applied to mounted .js and .css resources unless a user override is set; max-age is in
     * seconds.
     */
    private static final String DEFAULT_RESOURCE_CACHE_CONTROL = "public, max-age=2419400";
    /**
     * Applied to mounted image and .woff resources unless a user override is set; 604800 seconds
     * is seven days.
     */
    private static final String NO_TRANSFORM_RESOURCE_CACHE_CONTROL = "public, max-age=604800, no-transform";
    /**
     * Null means "use the built-in defaults above"; startup fills it only when the user
     * cache-control system property is present, and it then overrides both defaults.
     */
    private String userCacheControlSetting = null;

    private TelemetryManager.TelemetryContributor telemetryContributor;

    /**
     * Looks up the hook through the module manager by module id and casts it, so it only works
     * once this module is loaded and its hook is this class.
     */
    public static GatewayHook get(@NonNull GatewayContext context) {
        //noinspection unchecked
        return (GatewayHook) context.getModuleManager().getModule("com.garvozo.perspective").getHook();
    }

    public ComponentModelDelegateRegistry getComponentModelDelegateRegistry() {
        return this.componentModelDelegateRegistry;
    }

    /**
     * Null until setup has run createAuthTokenManager.
     */
    public PerspectiveAuthTokenManager getAuthTokenManager() {
        return authTokenManager;
    }

    /**
     * Admin configuration setting for client caching
     */
    private static final boolean cacheEnabled = !SystemProps.DISABLE_CLIENT_CACHING.getValue();

    /**
     * Admin setting for idle client timeout.
     * <p>
     * CLIENT_MAX_IDLE_TIME - milliseconds
     * <p>
     * We internally floor this to 5 seconds. If a shorter idle timeout is desired, please use
     * CLIENT_IDLE_CHECK_INTERVAL to set a more frequent check for sessions elapsing their idle time.
     * Note that a low idle time with too-long of a polling interval could prematurely close sessions
     * that should have a long idle timeout.
     */
    private static final long maxIdleTimeMs = Math.max(5000, SystemProps.CLIENT_MAX_IDLE_TIME.getValue());

    /**
     * Admin setting for client idle check interval
     * <p>
     * CLIENT_IDLE_CHECK_INTERVAL - milliseconds
     * <p>
     * Determines the interval at which to check for elapsed idle times. A lower number will
     * result in more dramatic scheduler usage. A higher number will result in greater delays
     * between the actual idle timeout duration and when the session is closed.
     * <p>
     * We internally floor this to 1 second to encourage reasonable usage.
     */
    private static final long idleTimeIntervalMs = Math.max(1000, SystemProps.CLIENT_IDLE_CHECK_INTERVAL.getValue());

    /**
     * Admin setting for the number of milliseconds to wait for a response from the client that
     * a session has been successfully established.
     * <p>
     * CLIENT_HELLO_RESP_TIMEOUT - milliseconds
     * <p>
     * We internally floor this to 0 seconds.
     */
    private static final long helloResponseTimeoutMs = Math.max(0, SystemProps.CLIENT_HELLO_RESP_TIMEOUT.getValue());

    /**
     * Created in setup and started at the end of startup; shutdown stops it before anything else.
     */
    private PerspectiveAuthTokenManager authTokenManager;

    /**
     * Supplies the auth token manager with its own worker pool, single-thread scheduler, UTC
     * clock, nanosecond ticker and logger, separate from the Perspective context's executors.
     */
    private class AuthTokenContext implements AuthTokenManager.Context {

        private final ExecutorService worker;
        private final ScheduledExecutorService scheduler;

        public AuthTokenContext() {
            worker = Executors.newCachedThreadPool(
                TPC.newThreadFactory("perspective-auth-token-worker", "perspective")
            );
            scheduler = Executors.newSingleThreadScheduledExecutor(
                TPC.newThreadFactory("perspective-auth-token-scheduler", "perspective")
            );
        }

        @Override
        public GatewayContext getGatewayContext() {
            // Reads the hook's context field at call time, so it returns the context built in
            // setup rather than a copy.
            return context.getGatewayContext();
        }

        @Override
        public ExecutorService getExecutorService() {
            return worker;
        }

        @Override
        public ScheduledExecutorService getScheduledExecutorService() {
            return scheduler;
        }

        @Override
        public InstantSource getClock() {
            return Clock.systemUTC();
        }

        @Override
        public LongSupplier getTicker() {
            // System.nanoTime is monotonic, so it suits measuring elapsed intervals, unlike the
            // wall clock from getClock.
            return System::nanoTime;
        }

        @Override
        public LoggerEx getLog() {
            // Builds a fresh logger on each call; createAuthTokenManager calls it once to derive
            // the store's sub-logger.
            return LoggerEx.newBuilder().build("PerspectiveAuthTokenRecords");
        }
    }

    /**
     * Builds the auth token manager from a dedicated AuthTokenContext, a "perspective"
     * system-properties config, and a file-backed record store. The store keeps records under the
     * module's transient directory in an "auth-tokens" folder. Records are written as
     * pretty-printed JSON, and WebAuthUserContext values go through an encrypting adapter bound to
     * the gateway context. It must run on the thread that holds the ContextStartup thread-local,
     * which is why it is called from setup.
     */
    private PerspectiveAuthTokenManager createAuthTokenManager() {
        var authTokenContext = new AuthTokenContext();

        var gatewayContext = context.getGatewayContext();

        Path pathToAuthTokenRecords = gatewayContext.getSystemManager()
            .getModuleTransientDir("com.garvozo.perspective")
            .resolve("auth-tokens");

        try {
            // createDirectories is a no-op when the folder already exists. A failure is rethrown
            // unchecked and aborts setup, because the record store needs the folder.
            Files.createDirectories(pathToAuthTokenRecords);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Unable to create directory %s", pathToAuthTokenRecords), e);
        }

        var authTokenConfig = new SystemPropertiesConfig("perspective");

        var authTokenRecordStoreGson = new GsonBuilder()
            .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
            .registerTypeAdapter(WebAuthUser.class, new WebAuthUser.GsonAdapter(true))
            .registerTypeAdapter(
                WebAuthUserContext.class,
                new EncryptedWebAuthUserContextGsonAdapter(gatewayContext)
            )
            .registerTypeAdapter(ProjectAuthTokenRecord.class, new ProjectAuthTokenRecord.GsonAdapter())
            .setPrettyPrinting()
            .create();
        var authTokenRecordStore = AuthTokenRecordStore.builder(ProjectAuthTokenRecord.class)
            .setLog(authTokenContext.getLog().createSubLogger("Store"))
            .setGson(authTokenRecordStoreGson)
            .setPathToAuthTokenRecords(pathToAuthTokenRecords)
            .build();

        // The thread-local may be empty; the cast accepts null, and the restore check below
        // handles that case.
        ContextStartup contextStartup = (ContextStartup) ContextStartup.CONTEXT_STARTUP_THREAD_LOCAL.get();

        // The restore flag is true only when a ContextStartup is present and carries a backup
        // file; otherwise the manager is built with restore off.
        return PerspectiveAuthTokenManager
            .builder()
            .setContext(authTokenContext)
            .setConfig(authTokenConfig)
            .setAuthTokenRecordStore(authTokenRecordStore)
            .setRestore(contextStartup != null && contextStartup.getBackupFile() != null)
            .build();
    }

    /**
     * Runs before startup and creates every object that startup and the other hook callbacks rely
     * on, so the order of assignments here matters.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setup(GatewayContext gatewayContext) {
        log.debug("Perspective setup()");

        var bundleUtil = BundleUtil.get();
        // Registers the "perspective" resource bundle through this module's class loader; shutdown
        // removes it by the same name.
        bundleUtil.addBundle("perspective", GatewayHook.class.getClassLoader(), "perspective");

        // The context must exist before the project cache, which takes its component registry, and
        // before the scripting function objects, which take the context.
        this.context = new PerspectiveGatewayContext(gatewayContext);
        this.componentModelDelegateRegistry = new ComponentModelDelegateRegistryImpl();
        this.perspectiveProjectCache = new PerspectiveProjectCacheImpl(gatewayContext, context.getComponentRegistry());
        this.scriptFunctions = new PerspectiveScriptingFunctions(context);
        this.workstationScriptingFunctions = new WorkstationScriptingFunctions(context);

        WebResourceManager web = gatewayContext.getWebResourceManager();
        // Registers the Perspective WebSocket servlet under "pws"; shutdown removes it by that
        // name.
        web.addServlet("pws", PerspectiveWebSocketServlet.class);

        var jsModule = new SystemJsModule(
            "com.garvozo.perspective",
            "/res/perspective/js/web-ui/perspectiveWebUi.js"
        );

        // The category requires ACCESS, and so do the Launch and Download pages themselves.
        // Download is hidden on Maker edition, and Brand Settings is hidden on both Edge and
        // Maker.
        web.getNavigationModel().getHome().addCategory("perspective", cat -> cat
            .label("Perspective")
            .requiredPermission(PermissionType.ACCESS)
            .addPage("Launch", page -> page
                .position(10)
                .mount("/home/perspective/session-launcher", "PerspectiveLauncher", jsModule)
                .requiredPermission(PermissionType.ACCESS))
            .addPage("Download", page -> page
                .enabled(e -> !PlatformEdition.isMaker())
                .position(20)
                .mount("/home/perspective/download", "DownloadPerspectiveWorkstation", jsModule)
                .requiredPermission(PermissionType.ACCESS))
            .addPage("Sessions", page -> page
                .position(30)
                .mount("/home/perspective/sessions", "PerspectiveSessions", jsModule))
            .addPage("Brand Settings", page -> page
                .enabled(e -> !(PlatformEdition.isEdge() || PlatformEdition.isMaker()))
                .position(40)
                .mount("/home/perspective/branding", "CoBranding", jsModule))
        );

        // Each migration is caught on its own, so a failed theme, font or icon migration is logged
        // and the remaining migrations and setups still run.
        try {
            context.getThemeManager().migrate();
        } catch (MigrationException e) {
            log.error("failed to migrate themes", e);
        }

        try {
            context.getFontManager().migrate();
        } catch (MigrationException e) {
            log.error("failed to migrate fonts", e);
        }

        try {
            context.getIconManager().migrate();
        } catch (MigrationException e) {
            log.error("failed to migrate icons", e);
        }

        // Each manager's setup runs only after its migration has been attempted.
        context.getThemeManager().setup();
        context.getIconManager().setup();
        context.getFontManager().setup();

        // Created here but only attached to the redundancy manager in startup.
        redundancyStateListener = new PerspectiveRedundancyStateListener();

        // Reports the session count, where the nonNull predicate counts every session, under the
        // "ignition"/"sessions" telemetry path; shutdown removes this same contributor instance.
        telemetryContributor = TelemetryManager.newBuilder()
            .path("ignition", "sessions")
            .add("perspective", () -> context.getSessionMonitor().getSessionCount(Objects::nonNull))
            .build();
        gatewayContext.getTelemetryManager().addTelemetryContributor(telemetryContributor);

        authTokenManager = createAuthTokenManager();
        // An IOException from auth token setup is rethrown unchecked, which fails module setup.
        try {
            authTokenManager.setup();
        } catch (IOException e) {
            throw new IllegalStateException("Uncaught exception while setting up auth token manager.", e);
        }
    }

    /**
     * Depends on everything setup created. It registers the Jython adapter, license state,
     * redundancy listener, metrics and status entity, then starts the asset managers, project
     * cache and HTML loader, and finally the auth token manager.
     */
    @Override
    public void startup(LicenseState activationState) {
        log.debug("Perspective startup()");

        pyObjectAdapter = new DisposablePyObjectAdapter(new PerspectiveObjectAdapter());
        // Adds the Perspective object adapter ahead of Jython's default adapters; shutdown
        // disposes it through the same wrapper.
        Py.getAdapter().addPreClass(pyObjectAdapter);

        licenseState = new PerspectiveLicenseState(this, activationState);

        GatewayContext gatewayContext = context.getGatewayContext();
        gatewayContext.getRedundancyManager().addRedundancyStateListener(redundancyStateListener);

        // The listener only fires on later changes, so this call seeds redundancyStatus and active
        // with the current state.
        onRedundancyChange();

        MetricRegistry registry = gatewayContext.getMetricRegistry();
        registerMetrics(registry);

        // Adds a "Perspective Sessions" status entity that links to the sessions page and whose
        // diagnostics show the "perspective.sessions" gauge registered just above.
        gatewayContext.getEntityManager()
            .getStatusEntity()
            .addChild("Perspective Sessions", builder -> builder
                .navigation("Home", nav ->
                    nav.navAction("view", "/app/home/perspective/sessions")
                       .includeInSectionOverview()
                       .includeInDiagnosticOverview())
                .description(d -> d
                    .description("Perspective Sessions")
                    .iconUrl("/res/perspective/images/perspectivesession.svg"))
                .diagnostics(new EntityBuilder.DiagnosticComponentBuilder(registry, null)
                    .metric("active", "perspective.sessions")
                    .build()));

        this.context.getThemeManager().startup();
        this.context.getIconManager().startup();
        this.context.getFontManager().startup();

        this.perspectiveProjectCache.startup();

        context.getClientHtmlLoader().startup();

        // user-defined cache control setting
        String maybeCacheProperty = SystemProps.USER_CACHE_CONTROL.getValueOrNull();
        // Without the property, the field stays null and onMountedResourceRequest falls back to
        // the built-in Cache-Control values.
        if (maybeCacheProperty != null) {
            this.userCacheControlSetting = maybeCacheProperty;
        }

        SystemPropsRegistry.add(SystemProps.get());

        authTokenManager.startup();
    }

    /**
     * Stops the auth token manager first, then announces shutdown on the event bus while executors
     * and managers are still running. It then releases the adapter, loader, cache, listeners,
     * metrics, managers, executors, servlet and bundle.
     */
    @Override
    public void shutdown() {
        authTokenManager.shutdown();

        context.getEventBus().post(new ModuleShutdownEvent());

        // The null check covers a shutdown without a prior startup; clearing the field stops a
        // second dispose.
        if (pyObjectAdapter != null) {
            pyObjectAdapter.dispose();
            pyObjectAdapter = null;
        }

        context.getClientHtmlLoader().shutdown();

        perspectiveProjectCache.shutdown();

        GatewayContext gatewayContext = context.getGatewayContext();
        gatewayContext.getRedundancyManager().removeRedundancyStateListener(redundancyStateListener);
        gatewayContext.getTelemetryManager().removeTelemetryContributor(telemetryContributor);
        // Removes every metric whose name starts with "perspective". That covers the gauges from
        // registerMetrics and the context's timers and meter, such as "perspective.scripts".
        gatewayContext.getMetricRegistry().removeMatching(MetricFilter.startsWith("perspective"));
        // The asset managers stop in the reverse of their startup order.
        context.getFontManager().shutdown();
        context.getIconManager().shutdown();
        context.getThemeManager().shutdown();

        // shutdown only stops these pools from accepting new tasks; it does not wait for running
        // tasks to finish.
        context.executorService.shutdown();
        context.queueExecutorService.shutdown();
        context.scheduler.shutdown();

        var webResourceManager = gatewayContext.getWebResourceManager();
        webResourceManager.removeServlet("pws");

        var bundleUtil = BundleUtil.get();
        bundleUtil.removeBundle("perspective");
    }

    /**
     * Registers five gauges that query the session monitor each time they are read, so the values
     * stay live. getOrAddGauge returns an existing gauge of the same name instead of adding a
     * duplicate.
     */
    void registerMetrics(MetricRegistry registry) {
        MetricBuilder builder = MetricBuilder.newBuilder().registry(registry);

        builder
            .name("perspective", "sessions")
            .description("Perspective Session Count")
            .units("client sessions")
            .getOrAddGauge(() -> context.sessionMonitor.getSessionCount(Objects::nonNull));

        builder
            .name("perspective", "pages")
            .description("Perspective Page Count")
            .units("pages")
            .getOrAddGauge(() -> context.sessionMonitor.getPageCount());

        builder
            .name("perspective", "views")
            .description("Perspective View Count")
            .units("views")
            .getOrAddGauge(() -> context.sessionMonitor.getViewCount());

        builder
            .name("perspective", "components")
            .description("Perspective Component Count")
            .units("components")
            .getOrAddGauge(() -> context.sessionMonitor.getComponentCount());

        builder
            .name("perspective", "bindings")
            .description("Perspective Binding Count")
            .units("bindings")
            .getOrAddGauge(() -> context.sessionMonitor.getBindingCount());
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    /**
     * Fans the message out to every client session of the event's project that is itself a
     * SessionMessageDispatchHandler and joins the lists they return. If no such session exists,
     * the result is an empty list.
     */
    @Override
    public List<String> handleMessage(SessionMessageDispatchEvent event) {
        return context.sessionMonitor.getClientSessionsForProject(event.getProject())
            .stream()
            .filter(s -> s instanceof SessionMessageDispatchHandler)
            .flatMap(s -> ((SessionMessageDispatchHandler) s).handleMessage(event).stream())
            .collect(Collectors.toList());
    }

    /**
     * Builds a pool tuned by system properties prefixed "perspective.threadpool.<name>.". For
     * example, "perspective-worker" reads "perspective.threadpool.perspective-worker.pool-size".
     * Without that property the pool is unbounded and hands each task straight to a thread, idle
     * or new, with threads expiring after the keep-alive period. Otherwise it is a fixed pool of
     * that size. When allowBlockingWork is true, the thread factory is wrapped by BlockingWork.
     */
    private static ExecutorService newThreadPool(String name, boolean allowBlockingWork) {
        ThreadFactory threadFactory = TPC.newThreadFactory(name, "perspective");
        if (allowBlockingWork) {
            threadFactory = BlockingWork.wrapThreadFactory(threadFactory);
        }

        String prefix = "perspective.threadpool." + name + ".";
        // Integer.getInteger returns the default when the property is missing or not an integer,
        // and the max floors bad sizes. For example, 0 or -3 becomes 1, and 8 gives a fixed pool
        // of 8 threads.
        int poolSize = Math.max(1, Integer.getInteger(prefix + "pool-size", Integer.MAX_VALUE));

        if (poolSize == Integer.MAX_VALUE) {
            // Keep-alive is in seconds, defaults to 60, and negative values are floored to 0.
            long keepAliveTime = Math.max(0, Long.getLong(prefix + "keep-alive", 60));

            return new ThreadPoolExecutor(
                0, poolSize,
                keepAliveTime, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                threadFactory
            );
        } else {
            return Executors.newFixedThreadPool(poolSize, threadFactory);
        }
    }

    /**
     * Implements PerspectiveContext for the rest of the module. As an inner class, getProjectCache
     * and getComponentModelDelegateRegistry read the hook's own fields. setup assigns those fields
     * only after this context is constructed, so they return null if called during construction.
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
        final FormSubmissionManagerImpl formSubmissionManager;
        final ClientHtmlLoader clientLoader;
        final ComponentRegistry componentRegistry;
        final FetchableCacheImpl fetchableCache;
        final Timer scriptTimer;
        final Timer expressionTimer;
        final Meter propertyChangeMeter;
        final ValueCache valueCache;

        /**
         * One Gson shared through getSharedGson, built from the module-compatible Gson plus
         * adapters for WebAuthStatus and HelloResponse.
         */
        final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson(builder ->
            builder.registerTypeAdapter(WebAuthStatus.class, new WebAuthStatus.GsonAdapter())
                   .registerTypeAdapter(HelloResponse.class, new HelloResponse.GsonAdapter()));
        final CompiledScriptCacheImpl scriptCache;

        /**
         * Only the "perspective-worker" pool is built to allow blocking work; the queue pool is
         * not. The executors and scheduler are created first because valueCache, built last, takes
         * both.
         */
        private PerspectiveGatewayContext(GatewayContext context) {
            this.context = context;
            this.executorService = newThreadPool("perspective-worker", true);
            this.queueExecutorService = newThreadPool("perspective-queue", false);
            this.scheduler = Executors.newSingleThreadScheduledExecutor(
                TPC.newThreadFactory("perspective-scheduler", "perspective")
            );
            this.bindingRegistry = new BindingRegistryImpl();
            this.actionRegistry = new ActionRegistryImpl();
            // Exceptions thrown by subscribers are logged here rather than passed back to the code
            // that posted the event.
            this.eventBus = new EventBus((throwable, ctx) -> {
                log.error("Uncaught throwable in the Perspective Gateway Event Bus", throwable);
            });
            this.themeManager = new ThemeManagerImpl(this);
            this.iconManager = new IconManagerImpl(this);
            this.fontManager = new FontManagerImpl(this);
            this.formSubmissionManager = new FormSubmissionManagerImpl(this);
            this.sessionMonitor = new PerspectiveSessionMonitor(this);
            this.scriptCache = new CompiledScriptCacheImpl(context);
            this.clientLoader = new ClientHtmlLoader(this);
            this.componentRegistry = new ComponentRegistry();
            this.fetchableCache = new FetchableCacheImpl(context.getMetricRegistry());

            // getOrAddTimer reuses a timer already registered under the name. shutdown removes
            // these through the "perspective" prefix.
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
        public FormSubmissionManager getFormSubmissionManager() {
            return formSubmissionManager;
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
        return this.context;
    }

    /**
     * Null until startup performs the first redundancy check.
     */
    public @Nullable RedundancyStatus getRedundancyStatus() {
        return this.redundancyStatus;
    }

    /**
     * Sends both state changes and peer connection changes to onRedundancyChange, which decides
     * whether anything actually changed.
     */
    private class PerspectiveRedundancyStateListener implements RedundancyStateListener {

        @Override
        public void redundancyStateChanged(RedundancyState newState) {
            GatewayHook.this.onRedundancyChange();
        }

        @Override
        public void redundancyConnStatusChanged(ClusterPeerConnectionStatus clusterPeerConnectionStatus) {
            GatewayHook.this.onRedundancyChange();
        }
    }

    /**
     * Replaces the license state, then posts it to event-bus subscribers; the state is built
     * before posting, so subscribers and getLicenseState see the same object.
     */
    public void notifyLicenseStateChanged(LicenseState platformLicense) {
        PerspectiveLicenseState newLicenseState = new PerspectiveLicenseState(this, platformLicense);
        this.licenseState = newLicenseState;
        this.context.eventBus.post(new LicenseStateChangeEvent(newLicenseState));
    }

    /**
     * Posts a RedundancyStateChangeEvent only when the new status snapshot differs from the stored
     * one by equals. The first call always posts, because the stored status starts null. Any
     * exception is logged and swallowed, so a failure here never propagates to the redundancy
     * manager's callback.
     */
    private void onRedundancyChange() {
        try {
            RedundancyManager redundancyManager = this.context.getGatewayContext().getRedundancyManager();
            RedundancyStatus newRedundancyStatus = new RedundancyStatus(redundancyManager);
            if (!Objects.equals(redundancyStatus, newRedundancyStatus)) {
                this.log.debugf("Perspective detected that redundancy status changed: %s", newRedundancyStatus);
                this.redundancyStatus = newRedundancyStatus;
                this.context.getEventBus().post(new RedundancyStateChangeEvent(
                    redundancyManager.isActive(),
                    this.redundancyStatus.toJson()
                ));
            }

            // GatewayInactiveChangeEvent fires only on a true-to-false transition. For example,
            // true then false posts once, while false then false posts nothing. Because active
            // starts false, the seeding call in startup never posts it.
            boolean newActive = redundancyManager.isActive();
            if (!newActive && this.active) {
                this.context.getEventBus().post(new GatewayInactiveChangeEvent());
            }

            this.active = newActive;
        } catch (Exception e) {
            this.log.error("Unexpected exception checking for redundancy status", e);
        }
    }

    /**
     * Null until startup; replaced on each notifyLicenseStateChanged.
     */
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

    /**
     * ConfigRoutes are mounted only when CoBrandingManager reports a compatible edition; all other
     * route groups are always mounted.
     */
    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        new Routes(context, routes).mountRoutes();
        new ComponentRoutes(context).mount(routes);

        if (CoBrandingManager.isEditionCompatible()) {
            new ConfigRoutes().mount(routes);
        }

        new ApiRoutes(context, routes).mountRoutes();

        new PerspectiveAuthTokenRoutes().mount(routes);

        new OfflineRoutes(context).mount(routes);
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();

        manager.addScriptModule(
            "system.perspective",
            scriptFunctions,
            docProvider
        );

        manager.addScriptModule(
            "system.perspective.workstation",
            workstationScriptingFunctions,
            docProvider
        );
    }

    @Override
    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        return Optional.of(
            GatewayRpcImplementation.of(
                PerspectiveModuleRpc.SERIALIZER,
                new PerspectiveGatewayRpc()
            )
        );
    }

    /**
     * Does nothing when client caching is disabled. .js and .css get the user override or the
     * default max-age. Images and .woff get the user override or the seven-day no-transform value.
     * Every other extension gets no header. For example, "app.js" with no override gets "public,
     * max-age=2419400", "logo.png" gets "public, max-age=604800, no-transform", and "index.html"
     * gets nothing. The matching is case-sensitive, so "LOGO.PNG" also gets no header.
     */
    @Override
    public void onMountedResourceRequest(String resourcePath, HttpServletResponse response) {
        if (!cacheEnabled) {
            // no-op
        } else if (resourcePath.endsWith(".js") || resourcePath.endsWith(".css")) {
            response.setHeader(
                "Cache-Control",
                userCacheControlSetting != null ? userCacheControlSetting : DEFAULT_RESOURCE_CACHE_CONTROL
            );
        } else if (resourcePath.endsWith(".ico") ||
            resourcePath.endsWith(".jpg") ||
            resourcePath.endsWith(".jpeg") ||
            resourcePath.endsWith(".gif") ||
            resourcePath.endsWith(".svg") ||
            resourcePath.endsWith(".woff") ||
            resourcePath.endsWith(".png")
        ) {
            response.setHeader(
                "Cache-Control",
                userCacheControlSetting != null ? userCacheControlSetting : NO_TRANSFORM_RESOURCE_CACHE_CONTROL
            );
        }
    }

    public static boolean isClientCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Returns the floored value captured when the class was initialized, so a later change to the
     * system property is not seen here.
     */
    public static long getMaxIdleTimeMs() {
        return maxIdleTimeMs;
    }

    public static long getIdleTimeIntervalMs() {
        return idleTimeIntervalMs;
    }

    public static long getHelloResponseTimeoutMs() {
        return helloResponseTimeoutMs;
    }
}
