/*
 * Holds the state and lifecycle of one session: its "props" and "custom" property trees, the
 * bindings and change scripts over them, and the pages opened in it. The constructor builds the
 * message handlers. onStartupInternal then runs on the session queue: setup builds the trees,
 * bindings, change scripts, locale and time zone references and translation listener, and startup
 * then starts bindings, writes host and address, and schedules keepalives. updateSessionProps
 * compares each new config against the one previously applied and rebuilds or merges only what
 * changed. Most page and binding operations require the caller to already be on the session's
 * execution queue.
 */
package com.garvozo.perspective.gateway.session;

import com.google.common.base.Suppliers;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.LocaleChangeEvent;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.i18n.LocaleUtils;
import com.garvozo.ignition.common.i18n.translation.TranslationSettings;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.i18n.TranslationUpdateEvent;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.auth.DollarQualifiedWebAuthUserGsonAdapter;
import com.garvozo.perspective.common.config.PerspectiveProjectProps;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.GatewayHook;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.messages.json.TranslationSettingsMessage;
import com.garvozo.perspective.gateway.model.AbstractBindingHarness;
import com.garvozo.perspective.gateway.model.BindingCollection;
import com.garvozo.perspective.gateway.model.ElementBindingHarness;
import com.garvozo.perspective.gateway.model.MessageChannel;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.model.PropertyChangeScriptCollection;
import com.garvozo.perspective.gateway.property.ClientPermissionModel;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyTreePermissionModel;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Subclasses supply the message handlers and the reaper scheduling; the rest of the session
 * behaviour, shared by every scope, lives here.
 */
public abstract class AbstractSession<T extends SessionKernel> extends SessionKernelWrapper<T> {

    /**
     * Key under which the serialized web auth status is stored in the "props" tree.
     */
    static final String AUTH_SESSION_PROP_KEY = "auth";

    /**
     * Template that getAuthSessionProp merges the serialized status onto; every user and status
     * field starts as JSON null and securityLevels as an empty array.
     */
    private static final JsonObject INITIAL_AUTH_SESSION_PROP;
    static {
        JsonObject user = new JsonObject();
        user.add("id", JsonNull.INSTANCE);
        user.add("userName", JsonNull.INSTANCE);
        user.add("firstName", JsonNull.INSTANCE);
        user.add("lastName", JsonNull.INSTANCE);
        user.add("email", JsonNull.INSTANCE);
        user.add("roles", JsonNull.INSTANCE);
        user.add("timestamp", JsonNull.INSTANCE);

        JsonObject webAuthStatus = new JsonObject();
        webAuthStatus.add("authenticated", JsonNull.INSTANCE);
        webAuthStatus.add("user", user);
        webAuthStatus.add("securityLevels", new JsonArray());
        webAuthStatus.add("idp", JsonNull.INSTANCE);
        webAuthStatus.add("idpAttributes", JsonNull.INSTANCE);
        INITIAL_AUTH_SESSION_PROP = webAuthStatus;
    }


    /**
     * Open pages keyed by page id. The synchronized blocks in this class lock on this map object,
     * which only excludes them from each other; plain map calls rely on ConcurrentHashMap's own
     * thread safety.
     */
    protected final Map<String, PageModel> pages = new ConcurrentHashMap<>(4);
    /**
     * Page id to the message shown for a page closed with a message; visitPage checks it before
     * pages, and ClosedPageReaper removes each entry about a minute later.
     */
    private final Map<String, String> closedPages = new ConcurrentHashMap<>();
    /**
     * Built once in the constructor; receive consults it before routing a message to a page.
     */
    protected final MessageProtocolDispatcher handlers;
    /**
     * Holds exactly the props and custom trees once setup has run; it is null before then, so it
     * must not be read before startup.
     */
    protected Map<PropertyType, PropertyTree> props;
    /**
     * Replaced with a freshly created and started collection when updateSessionProps sees a config
     * change.
     */
    protected BindingCollection bindings;
    protected PropertyChangeScriptCollection changeScripts;



    /**
     * Volatile so getLocale on any thread sees the latest value written by updateLocale; the JVM
     * default applies until the first change event arrives.
     */
    private volatile Locale sessionLocale = Locale.getDefault();
    /**
     * Kept so onShutdownInternal can shut down the same reference that setup started.
     */
    private PropertyReference localeReference;
    private volatile String sessionTimeZoneId = TimeZone.getDefault().getID();
    private PropertyReference timeZoneIdReference;

    /**
     * Config last applied by setup or updateSessionProps; the next update compares against it to
     * decide what to reset.
     */
    private SessionPropsConfig previousConfig;

    /*
     * A class that listens for TranslationUpdateEvents and sends a TranslationSettingsMessage to the client during onTranslationSettingsChanged
     */
    private class TranslationSettingsChangeListener {
        /**
         * Reads the gateway's current translation settings rather than anything from the event, so
         * every update sends the full current state.
         */
        @Subscribe
        private void onTranslationSettingsChanged(TranslationUpdateEvent event) {
            TranslationSettings translationSettings = IgnitionGateway.get().getLocalizationManager().getTranslationSettings();
            // The four flags are passed in order: case insensitivity, whitespace, tags,
            // punctuation.
            TranslationSettingsMessage props = new TranslationSettingsMessage(
                translationSettings.getCaseInsensitive(),
                translationSettings.getIgnoreWhitespace(),
                translationSettings.getIgnoreTags(),
                translationSettings.getIgnorePunctuation()
            );
            // Serialized once and sent to every page through broadcast.
            String payload = AbstractSession.this.getGson().toJson(props);
            AbstractSession.this.broadcast("update-translation-settings", payload);
        }
    }

    /**
     * Held so shutdown can unregister the same instance that was registered on the event bus.
     */
    private AbstractSession<T>.TranslationSettingsChangeListener changeListener;

    /**
     * Last measured keepalive round trip in milliseconds; written by onKeepaliveReceived and read
     * by the latency gauge.
     */
    private volatile long latency = 0;
    /**
     * Memoized, so the derived Gson with the two auth adapters is built on first use and reused
     * for every later auth property.
     */
    private final Supplier<Gson> webAuthGson = Suppliers.memoize(() ->
            getGson().newBuilder()
                    .registerTypeAdapter(WebAuthUser.class, new DollarQualifiedWebAuthUserGsonAdapter())
                    .registerTypeAdapter(WebAuthStatus.class, new WebAuthStatus.PrivateGsonAdapter(true))
                    .create());


    /**
     * initHandlers is called from this constructor, so it runs before the subclass constructor
     * body and must not depend on subclass fields being assigned yet.
     */
    AbstractSession(SessionKernelFactory<T> sessionKernelFactory) {
        super(sessionKernelFactory);
        handlers = initHandlers();
    }

    /**
     * Order matters: the trees must exist before bindings and change scripts are created over
     * them. Bindings are only created here; onStartupInternal resolves and starts them.
     */
    private void setup() {
        // A missing project, project config or session props config falls back to an empty config.
        SessionPropsConfig propConfig = findPropConfig().orElseGet(SessionPropsConfig::new);

        boolean isDesigner = scope() == SessionScope.Designer;

        // initialize all the roots of the property trees - ie, all the top-level "files"
        props = initProperties(propConfig);

        // Each binding is wrapped in an ElementBindingHarness that targets a property of this
        // session.
        bindings = BindingCollection.create(
                propConfig.propConfig,
                (targetProp, bindingConfig) -> new ElementBindingHarness(
                        this,
                        targetProp,
                        bindingConfig
                ),
                getLogger(),
                isDesigner
        );

        changeScripts = PropertyChangeScriptCollection.create(this, propConfig.propConfig, isDesigner);

        // Subscribing here, after both trees exist, forwards every later change in either tree to
        // the pages.
        props.forEach(this::subscribePropertyTree);

        // The locale and time zone are tracked through property references so that their current values are
        // applied on session startup and on every later change
        localeReference = createPropertyReference(
                "session.props.locale",
                this::updateLocale,
                Origin.ANY
        );

        // Resolving and starting the reference is queued as its own task; startup delivers the
        // current value to updateLocale, so the parsed locale is applied from the tree's value.
        queue().submit(() -> {
            localeReference.resolveReference();

            localeReference.startup();
        });

        // Same pattern as the locale reference, feeding updateTimeZoneId.
        timeZoneIdReference = createPropertyReference(
                "session.props.timeZoneId",
                this::updateTimeZoneId,
                Origin.ANY
        );

        queue().submit(() -> {
            timeZoneIdReference.resolveReference();

            timeZoneIdReference.startup();
        });

        // Baseline for the first updateSessionProps diff.
        previousConfig = propConfig;

        setupTranslationListener();
    }

    /**
     * Registration on the gateway event bus; onShutdownInternal unregisters the same listener.
     */
    private void setupTranslationListener() {
        changeListener = new TranslationSettingsChangeListener();
        getGatewayContext().getEventBus().register(changeListener);
    }

    @Override
    public @Nullable PropertyTree getPropertyTreeOf(@Nullable PropertyType propertyType) {
        // A null type yields null instead of a map lookup.
        return propertyType == null ? null : props.get(propertyType);
    }

    /**
     * Each map step yields an empty Optional if the project, its config or its session props is
     * null.
     */
    protected Optional<SessionPropsConfig> findPropConfig() {
        return Optional.of(this)
                .map(InternalSession::getProject)
                .map(project -> project.projectConfig)
                .map(projectConfig -> projectConfig.sessionProps);
    }

    /**
     * Both trees share the session's execution queue, and each gets a permission model built from
     * the same propConfig. The EnumMap keeps them in PropertyType order.
     */
    protected Map<PropertyType, PropertyTree> initProperties(SessionPropsConfig config) {

        Map<PropertyType, PropertyTree> properties = new EnumMap<>(PropertyType.class);
        ExecutionQueue queue = queue();

        // props
        JsonObject props = getInitialSessionPropValues(config);
        // The props tree starts from module defaults, workspace values, dynamic device and gateway
        // values, and the per-session auth, id, locale and time zone.
        properties.put(PropertyType.props, new PropertyTree(props, queue, createPermissionModel(PropertyType.props, config.propConfig)));

        // custom
        JsonObject custom = config.custom == null ? new JsonObject() : config.custom;
        // A null custom section starts the custom tree as an empty object.
        properties.put(PropertyType.custom, new PropertyTree(custom, queue, createPermissionModel(PropertyType.custom, config.propConfig)));

        return properties;
    }

    /**
     * Hook for subclasses; the default uses a client permission model for the given tree.
     */
    protected PropertyTreePermissionModel createPermissionModel(PropertyType scope, PropertyConfigCollection config) {
        return new ClientPermissionModel(scope, config);
    }

    private void subscribePropertyTree(PropertyType type, PropertyTree tree) {
        // pages is read when each event fires, so pages created after subscription also receive
        // changes.
        tree.subscribeAll(event -> pages.values().forEach(page -> page.onSessionPropertyChange(type, event)));
    }

    /**
     * Self-rescheduling loop started by onStartupInternal: it snapshots the pages, sends a
     * keepalive to each on the executor, then schedules itself again after
     * getKeepAliveIntervalSecs. It stops only when a run finds the session no longer running.
     */
    protected void sendSessionKeepalive() {
        // Stop rescheduling once the session has shut down
        if (!isRunning()) {
            getLogger().debug("Session is no longer running. Stopping keepalive messages.");
            return;
        }

        Collection<PageModel> pageCollection;

        // Create a copy of the pages so we don't pin the monitor.
        synchronized (pages) {
            // Sending happens on the executor from this copy, so page sends are not done while
            // holding the lock.
            pageCollection = new ArrayList<>(pages.values());
        }

        PerspectiveContext context = getPerspectiveContext();
        context.getExecutorService().submit(() -> {
            if (!pageCollection.isEmpty()) {
                pageCollection.forEach(PageModel::sendKeepalive);
            }
            // Rescheduled even when there are no pages, so the loop keeps running until the
            // session stops.
            context.getScheduler().schedule(this::sendSessionKeepalive, getKeepAliveIntervalSecs(), TimeUnit.SECONDS);
        });
    }

    /**
     * Serializes the status with the auth-specific Gson and merges the result onto the all-null
     * template.
     */
    @NonNull JsonObject getAuthSessionProp(@NonNull WebAuthStatus webAuthStatus) {
        Gson gson = webAuthGson.get();
        JsonObject auth = gson.toJsonTree(webAuthStatus, WebAuthStatus.class).getAsJsonObject();
        return JsonUtilities.merge(INITIAL_AUTH_SESSION_PROP, auth);
    }

    /**
     * Builds the full initial "props" value, then overlays auth, id, locale and timeZoneId
     * computed for this session.
     */
    private JsonObject getInitialSessionPropValues(SessionPropsConfig sessionPropsConfig) {

        JsonObject initialProps = makeInitialSessionPropValues(
            sessionPropsConfig,
            getSessionCollection().getDevice()
        );
        JsonObject sessionSpecificProps = new JsonObject();

        sessionSpecificProps.add(AUTH_SESSION_PROP_KEY, getAuthSessionProp(getWebAuthStatus()));

        // Project props are looked up by the session's project name; an unknown project uses
        // default project props.
        PerspectiveProjectProps projectProps = getPerspectiveContext()
                .getProjectCache()
                .get(getProjectName())
                .map(project -> project.projectConfig)
                .map(projectConfig -> projectConfig.props)
                .orElseGet(PerspectiveProjectProps::new);

        sessionSpecificProps.addProperty("id", getSessionId().toString());
        sessionSpecificProps.addProperty("locale", sessionLocale(projectProps));
        sessionSpecificProps.addProperty("timeZoneId", sessionTimezoneId(projectProps));

        // Session-specific values are passed last, so they are the overlay on the shared initial
        // values.
        return JsonUtilities.merge(initialProps, sessionSpecificProps);
    }

    /**
     * Builds default session property values by merging: default session props from module with custom property values
     * from Session Props resource with dynamic property values on gateway and client.
     * @param sessionPropsConfig Custom property values from Perspective workspace's Session Props resource.
     * @param nativeDevice Details about the remote client device.
     * @return JSON object of initial session props.
     */
    public static JsonObject makeInitialSessionPropValues(SessionPropsConfig sessionPropsConfig, NativeDevice nativeDevice) {

        // Values computed at session creation from the gateway JVM and the client device.
        JsonObject dynamicProps = new JsonObject();

        // gateway
        long currentTime = new Date().getTime();
        JsonObject gwTimezone = new JsonObject();
        TimeZone tz = TimeZone.getDefault();
        gwTimezone.addProperty("id", tz.getID());
        gwTimezone.addProperty("name", tz.getDisplayName());
        // Integer division truncates toward zero: an offset of -12600000 ms (UTC-3:30) gives
        // -12600 s, -210 min, then -3 hours. getOffset uses the current instant, so daylight
        // saving is included.
        gwTimezone.addProperty("utcOffset", tz.getOffset(currentTime) / 1000 / 60 / 60); // millis -> hours
        JsonObject gatewayProps = new JsonObject();
        gatewayProps.add("timezone", gwTimezone);
        // Starts disconnected; updated as page channels connect and disconnect.
        gatewayProps.addProperty("connected", false); // Starts disconnected; updated as page channels connect and disconnect.
        dynamicProps.add("gateway", gatewayProps);

        // device
        JsonObject device = new JsonObject();
        device.addProperty("type", nativeDevice.type);
        device.addProperty("userAgent", nativeDevice.userAgent);
        device.addProperty("identifier", nativeDevice.id);
        JsonObject timezone = new JsonObject();

        // TimeZone.getTimeZone returns GMT for an id it cannot understand, so an unknown device
        // zone is reported as GMT with offset 0.
        TimeZone deviceTimezone = TimeZone.getTimeZone(nativeDevice.timeZoneId);
        timezone.addProperty("id", deviceTimezone.getID());
        int offset = deviceTimezone.getOffset(currentTime) / 1000 / 60 / 60; // millis -> hours
        timezone.addProperty("utcOffset", offset);
        device.add("timezone", timezone);

        dynamicProps.add("device", device);

        // Merged in order: module defaults, then workspace values, then the dynamic values.
        return JsonUtilities.merge(
                PerspectiveModule.defaultSessionProps(), // module's basic defaults
                sessionPropsConfig.props, // workspace's custom values
                dynamicProps // computed dynamic property values on gateway/client
        );
    }

    /**
     * "Browser" uses the client locale from the session collection, "Gateway" the JVM default; any
     * other value is returned as configured.
     */
    private String sessionLocale(PerspectiveProjectProps props) {
        if ("Browser".equals(props.locale)) {
            return getSessionCollection().getLocale().toLanguageTag();
        } else if ("Gateway".equals(props.locale)) {
            return Locale.getDefault().toLanguageTag();
        } else {
            return props.locale;
        }
    }

    /**
     * Besides the two keywords, any other value is normalized through TimeZone.getTimeZone, so an
     * unknown id such as "Mars/Base" becomes "GMT".
     */
    private String sessionTimezoneId(PerspectiveProjectProps props) {
        String gatewayTimezone = TimeZone.getDefault().getID();
        if ("Gateway Timezone".equals(props.timezone)) {
            return gatewayTimezone;
        } else if ("Client Timezone".equals(props.timezone)) {
            return getSessionCollection().getDevice().timeZoneId;
        } else {
            return TimeZone.getTimeZone(props.timezone).getID();
        }
    }

    @Override
    public void updateSessionProps(SessionPropsConfig config) {
        boolean isDesigner = scope() == SessionScope.Designer;

        // Check our new config against the previous config and determine what, if anything, has changed
        JsonObject newProps = (config.props == null) ? new JsonObject() : config.props;
        boolean haveNewProps = !newProps.equals((previousConfig.props == null) ? new JsonObject() : previousConfig.props);

        if (haveNewProps) {
            // Recomputes the whole initial value set, including auth, id, locale and timeZoneId,
            // so the reset or merge rewrites those too.
            JsonObject sessionPropsToMerge = getInitialSessionPropValues(config);
            PropertyTree propsTree = props.get(PropertyType.props);
            // Designer replaces the whole tree; runtime merges so values the session already holds
            // can remain.
            if (isDesigner) {
                // Designer should have entirely hands-off updates, this is as close as we get
                propsTree.reset(sessionPropsToMerge);
            } else {
                propsTree.merge(sessionPropsToMerge, true, true);
            }
        }

        JsonObject newCustom = (config.custom == null) ? new JsonObject() : config.custom;
        boolean haveNewCustom = !newCustom.equals((previousConfig.custom == null) ? new JsonObject() : previousConfig.custom);

        PropertyConfigCollection newConfig = (config.propConfig == null) ? new PropertyConfigCollection() : config.propConfig;
        // Compared with equals; any difference in property config triggers a full rebuild of
        // bindings and change scripts.
        boolean haveNewConfig = !newConfig.equals(previousConfig.propConfig);

        if (haveNewCustom || haveNewConfig) {
            PropertyTree customTree = props.get(PropertyType.custom);
            // In Designer a change to custom values alone also resets the tree and rebuilds
            // bindings and scripts; at runtime only a config change does.
            if (isDesigner || haveNewConfig) {
                // If we get a new custom config node, regenerate all bindings and change script nodes
                customTree.reset(newCustom);

                // Now restart all bindings
                bindings.shutdown();
                // The new bindings are created and started before the field is replaced, so the
                // field never refers to a collection that was created but not started.
                BindingCollection newBindings = BindingCollection.create(
                        config.propConfig,
                        (targetProp, bindingConfig) -> new ElementBindingHarness(
                                this,
                                targetProp,
                                bindingConfig
                        ),
                        getLogger(),
                        isDesigner
                );

                // Same resolve-then-start order as onStartupInternal.
                newBindings.resolveReferences();
                newBindings.startup();

                bindings = newBindings;

                // Do the same for change scripts
                changeScripts.shutdown();
                // Change scripts are only started, with no separate resolve step.
                PropertyChangeScriptCollection newChangeScripts = PropertyChangeScriptCollection.create(
                        this,
                        config.propConfig,
                        isDesigner);

                newChangeScripts.startup();

                changeScripts = newChangeScripts;
            } else {
                // If we're in runtime scope and config hasn't changed, assume that the only change to the `custom`
                // property tree is the addition of a value that should be merged
                customTree.merge(newCustom, true, true);
            }
        }

        // Finally, cache the current config for the next time around
        previousConfig = config;
    }

    @Override
    public Optional<PageModel> findPage(String pageId) {
        // Empty when no open page has this id.
        return Optional.ofNullable(pages.get(pageId));
    }

    @Override
    public List<PageModel> getPages() {
        // Snapshot taken under the pages lock; the caller gets a fresh list it may change freely.
        List<PageModel> pageCollection;

        // Create a copy of the pages so we don't pin the monitor.
        synchronized (pages) {
            pageCollection = new ArrayList<>(pages.values());
        }

        // Sorted by creation time, oldest page first.
        pageCollection.sort(Comparator.comparingLong(PageModel::getCreated));

        return pageCollection;
    }

    @Override
    public int getPageCount() {
        // Counts every entry in the map, whether or not the page is running.
        return pages.size();
    }

    @Override
    public int getViewCount() {
        // Only running pages count toward views.
        return pages.values().stream()
                .filter(AbstractLifecycle::isRunning)
                .mapToInt(PageModel::getViewCount)
                .sum();
    }

    @Override
    public int getComponentCount() {
        try {
            // Evaluated through the session queue and waited on with get(); any failure, including
            // interruption, reports 0.
            return (int) queue().runOrSubmit(
                            () -> pages.values().stream()
                                    .filter(AbstractLifecycle::isRunning)
                                    .mapToInt(PageModel::getComponentCount)
                                    .sum()
                    )
                    .get();
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public int getBindingCount() {
        try {
            // Same queue-and-wait pattern as getComponentCount; failures report 0.
            return (int) queue().runOrSubmit(
                            () -> pages.values().stream()
                                    .filter(AbstractLifecycle::isRunning)
                                    .mapToInt(PageModel::getBindingCount)
                                    .sum()
                    )
                    .get();
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public Locale getLocale() {
        return sessionLocale;
    }

    @Override
    public String getTimeZoneId() {
        // Holds the raw string last written by updateTimeZoneId, or the JVM default id until then.
        return sessionTimeZoneId;
    }

    @Override
    void onStartupInternal() {
        queue().requireInQueue();

        PerspectiveContext context = getPerspectiveContext();

        try {
            mdcSetup();
            setup();

            bindings.resolveReferences();
            bindings.startup();

            changeScripts.startup();

            // Runs after setup because it writes into the props tree that setup creates.
            setHostAndAddressSessionProps();

            // The first keepalive runs one interval after startup; sendSessionKeepalive
            // reschedules itself from there.
            context.getScheduler().schedule(this::sendSessionKeepalive, getKeepAliveIntervalSecs(), TimeUnit.SECONDS);
            maybeScheduleReaper();

            registerStats();

            // When the system property perspective.debug.busy-queue is set, its value is passed to
            // BusyTask as the sleep in milliseconds.
            Optional.ofNullable(Long.getLong("perspective.debug.busy-queue", null)).ifPresent(busyQueueDelay -> {
                getLogger().warn("Perspective busy queue mode enabled.");
                queue().submit(new BusyTask(busyQueueDelay));
            });
        } finally {
            mdcTeardown();
        }
    }

    /**
     * Sleeps for delay milliseconds on the queue, then resubmits itself while the session runs,
     * keeping the queue occupied; an interrupt just ends that sleep early.
     */
    private class BusyTask implements Runnable {
        final long delay;

        BusyTask(long delay) { this.delay = delay; }

        @Override
        public void run() {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ignored) { }

            if (isRunning()) {
                queue().submit(this);
            }
        }
    }

    @Override
    void onShutdownInternal() {
        queue().requireInQueue();

        try {
            mdcSetup();

            bindings.shutdown();
            changeScripts.shutdown();

            pages.values().forEach(AbstractLifecycle::shutdown);

            queue().submit(() -> localeReference.shutdown());
            queue().submit(() -> timeZoneIdReference.shutdown());

            getGatewayContext().getEventBus().unregister(changeListener);
        } finally {
            mdcTeardown();
        }
    }

    /**
     * Each gauge reads the current value on every sample; the component and binding gauges go
     * through the session queue.
     */
    private void registerStats() {
        getSessionStats().newBuilder("pages")
                .description("Page Count")
                .units("pages")
                .buildGauge(this::getPageCount);
        getSessionStats().newBuilder("Views")
                .description("View Count")
                .units("views")
                .buildGauge(this::getViewCount);
        getSessionStats().newBuilder("Components")
                .description("Component Count")
                .units("components")
                .buildGauge(this::getComponentCount);
        getSessionStats().newBuilder("Bindings")
                .description("Binding Count")
                .units("bindings")
                .buildGauge(this::getBindingCount);
        getSessionStats().newBuilder("latency")
                .description("Network Latency")
                .units("milliseconds")
                .buildGauge(() -> latency);
    }

    /**
     * Both values come from the session collection and are written with Session origin; if the
     * props tree is missing only an error is logged.
     */
    private void setHostAndAddressSessionProps() {
        PropertyTree propertyTree = getPropertyTreeOf(PropertyType.props);
        if (propertyTree != null) {
            PerspectiveSessionCollection sessions = getSessionCollection();
            propertyTree.write("host", new JsonPrimitive(sessions.getRemoteHost()), Origin.Session, this);
            propertyTree.write("address", new JsonPrimitive(sessions.getRemoteAddr()), Origin.Session, this);
        } else {
            getLogger().error("Unable to write 'host' session property - session properties not available");
        }
    }



    @Override
    public void onKeepaliveReceived(String pageId, long timestamp) {
        touch();
        PageModel page = pages.get(pageId);
        if (page != null) {
            page.onKeepaliveReceived(timestamp);
            latency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - timestamp);
        }
    }

    /**
     * Must run on the session queue; yields one brief report per page in map iteration order.
     */
    public JsonArray getPageReport() {
        queue().requireInQueue();

        JsonArray array = new JsonArray();
        pages.values().stream()
                .map(PageModel::briefReport)
                .forEach(array::add);
        return array;
    }

    @Override
    public @NonNull PageModel getOrCreatePage(@NonNull String pageId) {
        // computeIfAbsent creates at most one page per id; the connected flag is recomputed on
        // every call, including for an existing page.
        PageModel page = pages.computeIfAbsent(pageId, this::newPage);
        updateConnectedProp();
        return page;
    }

    /**
     * Hook for subclasses that need a different page type.
     */
    protected @NonNull PageModel newPage(@NonNull String pageId) {
        return new PageModel(this, getGson(), getLogger(), pageId);
    }

    @Override
    public void onSessionInit(JsonObject sessionInitResponse) {
        // Nothing to do by default
    }

    /**
     * Create a new MessageProtocolDispatcher containing all the session message listeners
     */
    abstract MessageProtocolDispatcher initHandlers();

    @Override
    public void receive(MessageChannel channel, String protocol, Reader payload) {
        touch();
        getSessionStats().getMessagesRecv().mark();

        if (protocol.startsWith("designer-") && scope() != SessionScope.Designer) {
            // Designer messages are only handled by Designer-scoped sessions; log and drop them otherwise.
            getLogger().warnf(
                "Received Designer message \"%s\" on a %s-scoped session from %s; the request that created this session carried no 'designer-session-id' header, so it was served as a client session.",
                protocol, scope(), getSessionCollection().getRemoteHost());
        } else {
            // Handle ALL the protocols
            if (handlers.handles(protocol)) {
                handlers.receive(channel, protocol, payload);
            } else {
                PageModel group = pages.get(channel.getPageId());
                if (group != null) {
                    group.receive(channel, protocol, payload);
                } else {
                    getLogger().errorf("Received message \"%s\" for unknown view-group \"%s\"",
                            protocol, channel.getPageId());
                }
            }
        }
    }

    /**
     * Must run on the session queue. allMatch is true on an empty stream, so with no pages
     * gateway.connected becomes true; with two pages where one is disconnected it becomes false.
     */
    private void updateConnectedPropInternal() {

        queue().requireInQueue();

        boolean isConnected = pages.values().stream().allMatch(PageModel::isConnected);

        PropertyTree sessionProps = props.get(PropertyType.props);

        sessionProps.write(
                "gateway.connected",
                new JsonPrimitive(isConnected),
                Origin.Session,
                this
        );
    }

    private void updateConnectedProp() {
        // Runs the update on the session queue, directly or as a queued task.
        queue().runOrSubmit(this::updateConnectedPropInternal);
    }

    /**
     * 30 seconds unless the max idle time is 30 seconds or less, then a quarter of it with a floor
     * of 1: 120000 ms gives 30, 20000 ms gives 5, 3000 ms gives 3/4 = 0 and then 1.
     */
    public long getKeepAliveIntervalSecs() {
        long keepAliveSecs = 30;
        long maxIdleSecs = GatewayHook.getMaxIdleTimeMs() / 1000;

        if (maxIdleSecs <= keepAliveSecs) {
            return Math.max(1, maxIdleSecs / 4);
        } else {
            return keepAliveSecs;
        }
    }

    @Override
    public void notifyConnected(MessageChannel channel) {
        // Creates the page if this is the first channel for its id.
        getOrCreatePage(channel.getPageId()).notifyConnected(channel);
        updateConnectedProp();
    }

    @Override
    public void notifyDisconnected(MessageChannel channel) {
        // An unknown page only triggers the connected update. Otherwise a timeout of
        // getPageTimeout seconds is set; it fires on the scheduler and queues onPageTimeout so the
        // close runs on the session queue.
        PageModel page = pages.get(channel.getPageId());
        if (page != null) {
            page.notifyDisconnected(channel);
            ScheduledExecutorService scheduler = getPerspectiveContext().getScheduler();
            page.setPageTimeout(
                    scheduler.schedule(() -> { queue().submit(() -> onPageTimeout(page)); }, getPageTimeout(), TimeUnit.SECONDS)
            );
        }
        updateConnectedProp();
    }

    /**
     * Called at startup and after every page close.
     */
    protected abstract void maybeScheduleReaper();

    @Override
    public void closePage(String pageId) {
        queue().requireInQueue();
        PageModel page = pages.remove(pageId);
        if (page != null) {
            page.shutdown();
        }
        maybeScheduleReaper();
        updateConnectedProp();
    }


    private void updateLocale(PropertyTreeChangeEvent e) {
        // An unparseable language tag falls back to the JVM default locale; a LocaleChangeEvent is
        // posted on every change.
        String languageTag = TypeUtilities.toString(e.readValue().getValue());
        sessionLocale = LocaleUtils.parseLocale(languageTag).orElseGet(Locale::getDefault);
        getEventManager().post(new LocaleChangeEvent());
    }

    private void updateTimeZoneId(PropertyTreeChangeEvent e) {
        // Stored as the given string without validation.
        sessionTimeZoneId = TypeUtilities.toString(e.readValue().getValue());
    }

    @Override
    public void closePage(String pageId, @Nullable String message) {
        queue().requireInQueue();
        closedPages.put(pageId, message == null ? getPageClosedMessage() : message);
        ClosedPageReaper closedPageReaper = new ClosedPageReaper(pageId);
        // The reaper is scheduled on the shared scheduler but handed to the session queue, where
        // ClosedPageReaper requires to run.
        getPerspectiveContext().getScheduler().schedule(
                () -> { queue().submit(closedPageReaper); },
                1,
                TimeUnit.MINUTES
        );
        PageModel page = pages.remove(pageId);
        if (page != null) {
            page.shutdown();
        }
        maybeScheduleReaper();
        updateConnectedProp();
    }

    /**
     * Removes one closed-page message after the one-minute delay, only if the session is still
     * running; otherwise the entry stays.
     */
    private class ClosedPageReaper implements Runnable {

        private final String pageId;

        private ClosedPageReaper(String pageId) {
            this.pageId = pageId;
        }

        @Override
        public void run() {
            queue().requireInQueue();

            if (isRunning()) {
                String message = closedPages.remove(pageId);
                getLogger().debugf("Reaped page %s. Message: %s", pageId, message);
            }
        }
    }

    @Override
    public void visitPage(String pageId, PageVisitor visitor) {
        // The closed check comes first, so within the minute an id reports closed even if a new
        // page with that id exists.
        String message = closedPages.get(pageId);
        if (message == null) {
            PageModel page = pages.get(pageId);
            if (page == null) {
                visitor.onPageMissing();
            } else {
                visitor.onPageFound(page);
            }
        } else {
            visitor.onPageClosed(message);
        }
    }

    private void onPageTimeout(PageModel page) {
        queue().requireInQueue();

        // A page that reconnected, or was already shut down before the timeout fired, is left
        // open.
        if (isRunning() && page.isRunning() && !page.isConnected()) {
            closePage(page.getId());
        }
    }

    @Override
    protected void broadcast(String protocol, String payload) {
        forEachPage(page -> {
            try {
                page.send(protocol, payload);
            } catch (Exception ex) {
                getLogger().debugf("Unable to send '%s' message to page '%s'", protocol, page.getId(), ex);
            }
        });
    }

    @Override
    public void refreshBinding(PropertyKey property) {
        // Must run on the session queue; only session-level bindings are searched, and a property
        // without one throws IllegalArgumentException.
        queue().requireInQueue();
        AbstractBindingHarness binding = bindings.get(property);
        if (binding != null) {
            binding.refresh();
        } else {
            throw new IllegalArgumentException(String.format("No binding on property \"%s\".", property));
        }
    }

    void forEachPage(Consumer<PageModel> pageModelConsumer) {
        // Holds the pages lock for the whole iteration, so the consumer runs while other
        // synchronized blocks on pages wait.
        synchronized (pages) {
            pages.values().forEach(pageModelConsumer);
        }
    }
}
