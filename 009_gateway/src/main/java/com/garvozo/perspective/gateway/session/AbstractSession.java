/*
 * Manages one session's property trees (props and custom), their bindings and change scripts, and
 * the page models keyed by page id. Startup runs on the session queue: it builds the trees from
 * the project's session props config, forwards every tree change to all pages, watches
 * session.props.locale and timeZoneId to keep cached values, starts a keepalive that reschedules
 * itself, and registers stats gauges. updateSessionProps compares a new config with previousConfig
 * and resets or merges only the parts that changed. Incoming messages go to session-level protocol
 * handlers first, otherwise to the page named by the channel. Pages are created on demand and
 * closed explicitly or after a disconnect timeout, and gateway.connected is recomputed each time.
 * A closed page leaves a message for about a minute so that a returning page can learn why it was
 * closed.
 */
package com.garvozo.perspective.gateway.session;

import com.google.common.base.Suppliers;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.LocaleChangeEvent;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.i18n.LocaleUtils;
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
import com.garvozo.perspective.gateway.api.PerspectiveProject;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.messages.json.TranslationSettingsMessage;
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
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subclasses supply the message handlers and the reaper policy; T is the kernel type handed to
 * SessionKernelWrapper.
 */
public abstract class AbstractSession<T extends SessionKernel> extends SessionKernelWrapper<T> {

    /**
     * Key under which the serialized web auth status sits inside the props tree.
     */
    static final String AUTH_SESSION_PROP_KEY = "auth";

    /**
     * Template holding every auth field as null, so the auth prop always has the same shape even
     * when the serialized status omits fields.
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
        // securityLevels starts as an empty array rather than null, unlike every other field.
        webAuthStatus.add("securityLevels", new JsonArray());
        webAuthStatus.add("idp", JsonNull.INSTANCE);
        webAuthStatus.add("idpAttributes", JsonNull.INSTANCE);
        INITIAL_AUTH_SESSION_PROP = webAuthStatus;
    }

    /**
     * Keyed by page id; writes go through the concurrent map, while snapshots and forEachPage also
     * synchronize on the map.
     */
    protected final Map<String, PageModel> pages = new ConcurrentHashMap<>(4);
    /**
     * Page id to the message shown if that page comes back after being closed; each entry is
     * removed by a ClosedPageReaper about a minute later.
     */
    private final Map<String, String> closedPages = new ConcurrentHashMap<>();
    /**
     * Session-level protocol handlers, consulted before any page in receive.
     */
    protected final MessageProtocolDispatcher handlers;
    /**
     * Assigned in setup, so it is null until startup has run.
     */
    protected Map<PropertyType, PropertyTree> props;
    protected BindingCollection bindings;
    protected PropertyChangeScriptCollection changeScripts;
    /**
     * Volatile because updateLocale writes it while getLocale may read it from other threads; it
     * holds the JVM default until the locale reference reports a value.
     */
    private volatile Locale sessionLocale = Locale.getDefault();
    private PropertyReference localeReference;
    private volatile String sessionTimeZoneId = TimeZone.getDefault().getID();
    private PropertyReference timeZoneIdReference;

    /**
     * Registered on the gateway event bus in setup and unregistered in onShutdownInternal.
     */
    private AbstractSession<T>.TranslationSettingsChangeListener changeListener;

    // Session latency (ms), measured from the keepalive timestamp echoed back by a page.
    private volatile long latency = 0;

    /**
     * Built lazily once, from getGson plus adapters that control how WebAuthUser and WebAuthStatus
     * are written into the auth prop.
     */
    private final Supplier<Gson> webAuthGson = Suppliers.memoize(() -> getGson().newBuilder()
        .registerTypeAdapter(WebAuthUser.class, new DollarQualifiedWebAuthUserGsonAdapter())
        .registerTypeAdapter(WebAuthStatus.class, new WebAuthStatus.PrivateGsonAdapter(true))
        .create());

    /**
     * initHandlers is a subclass method called from this constructor, so by Java rules it runs
     * before the subclass's own field initializers.
     */
    AbstractSession(SessionKernelFactory<T> sessionKernelFactory) {
        super(sessionKernelFactory);
        this.handlers = initHandlers();
    }

    /**
     * Falls back to an empty SessionPropsConfig when the project has no session props config.
     * Bindings and change scripts are only created here; onStartupInternal starts them after this
     * returns.
     */
    private void setup() {
        var propConfig = findPropConfig().orElseGet(SessionPropsConfig::new);
        var isDesigner = scope() == SessionScope.Designer;

        props = initProperties(propConfig);
        bindings = BindingCollection.create(
            propConfig.propConfig,
            (targetProp, bindingConfig) -> new ElementBindingHarness(this, targetProp, bindingConfig),
            getLogger(),
            isDesigner
        );

        changeScripts = PropertyChangeScriptCollection.create(this, propConfig.propConfig, isDesigner);

        // Subscribes both trees, so a change in either props or custom reaches every page.
        props.forEach(this::subscribePropertyTree);

        // The locale reference calls updateLocale on each change from any origin; resolving and
        // starting it is submitted to the session queue rather than run inline.
        localeReference = createPropertyReference("session.props.locale", this::updateLocale, Origin.ANY);
        queue().submit(() -> {
            localeReference.resolveReference();
            localeReference.startup();
        });

        // Same pattern as the locale, feeding updateTimeZoneId.
        timeZoneIdReference = createPropertyReference("session.props.timeZoneId", this::updateTimeZoneId, Origin.ANY);
        queue().submit(() -> {
            timeZoneIdReference.resolveReference();
            timeZoneIdReference.startup();
        });

        // Baseline that updateSessionProps diffs against; it must be set before that method is
        // called.
        previousConfig = propConfig;

        setupTranslationListener();
    }

    private void setupTranslationListener() {
        changeListener = new TranslationSettingsChangeListener();
        getGatewayContext().getEventBus().register(changeListener);
    }

    @Nullable
    @Override
    public PropertyTree getPropertyTreeOf(@Nullable PropertyType propertyType) {
        // A null type gives null; so does any type other than props and custom, because only those
        // two are ever put in the map.
        return (propertyType == null) ? null : props.get(propertyType);
    }

    protected Optional<SessionPropsConfig> findPropConfig() {
        // Each map step turns a null result into an empty Optional, so a missing project, project
        // config or sessionProps all yield empty.
        return Optional.of(this)
            .map(InternalSession::getProject)
            .map(project -> project.projectConfig)
            .map(projectConfig -> projectConfig.sessionProps);
    }

    /*
     * Allow subclasses to choose a different PermissionModel, if desired.
     */
    protected PropertyTreePermissionModel createPermissionModel(PropertyType scope, PropertyConfigCollection config) {
        // Default permission model for both trees; overriding this changes it for props and custom
        // alike.
        return new ClientPermissionModel(scope, config);
    }

    protected Map<PropertyType, PropertyTree> initProperties(SessionPropsConfig config) {
        // EnumMap holding exactly the props and custom trees, both sharing the session queue.
        Map<PropertyType, PropertyTree> properties = new EnumMap<>(PropertyType.class);
        ExecutionQueue queue = queue();

        JsonObject sessionProps = getInitialSessionPropValues(config);
        properties.put(PropertyType.props, new PropertyTree(sessionProps, queue, createPermissionModel(PropertyType.props, config.propConfig)));

        // A config without custom values still gets an empty custom tree.
        JsonObject custom = (config.custom == null) ? new JsonObject() : config.custom;
        properties.put(PropertyType.custom, new PropertyTree(custom, queue, createPermissionModel(PropertyType.custom, config.propConfig)));
        return properties;
    }

    private void subscribePropertyTree(PropertyType type, PropertyTree tree) {
        // The listener reads pages.values() when each event fires, so pages added later are
        // included.
        tree.subscribeAll(e -> pages.values().forEach(p -> p.onSessionPropertyChange(type, e)));
    }


    /**
     * Returns without rescheduling when the session is stopped. When there are no pages at that
     * moment nothing is submitted, so nothing is rescheduled either and the chain ends there.
     */
    protected void sendSessionKeepalive() {
        if (!isRunning()) {
            return;
        }

        Collection<PageModel> pageCollection;
        // Copies the page values under the pages lock so the executor task iterates a fixed list.
        synchronized (pages) {
            pageCollection = new ArrayList<>(pages.values());
        }

        if (!pageCollection.isEmpty()) {
            PerspectiveContext context = getPerspectiveContext();
            // Sends to every page on the executor, then schedules the next round after
            // getKeepAliveIntervalSecs seconds.
            context.getExecutorService().submit(() -> {
                pageCollection.forEach(PageModel::sendKeepalive);
                // schedule this again
                context.getScheduler().schedule(this::sendSessionKeepalive, getKeepAliveIntervalSecs(), TimeUnit.SECONDS);
            });
        }
    }

    @Nonnull
    JsonObject getAuthSessionProp(@Nonnull WebAuthStatus status) {
        // Serializes the status with the adapter-configured Gson and merges the result with the
        // all-null template.
        Gson gson = webAuthGson.get();
        JsonObject user = gson.toJsonTree(status, WebAuthStatus.class).getAsJsonObject();
        return JsonUtilities.merge(INITIAL_AUTH_SESSION_PROP, user);
    }

    /**
     * Computes the dynamic part of session props: auth, id, locale, timeZoneId, gateway time zone
     * and connection state, and device info. It reads the project props through the project cache
     * by project name, using defaults when the project is absent.
     */
    private JsonObject getInitialSessionPropValues(SessionPropsConfig sessionPropsConfig) {
        JsonObject dynamicProps = new JsonObject();

        JsonObject auth = getAuthSessionProp(getWebAuthStatus());
        dynamicProps.add(AUTH_SESSION_PROP_KEY, auth);

        Optional<PerspectiveProject> project = getPerspectiveContext()
            .getProjectCache()
            .get(getProjectName());

        PerspectiveProjectProps projectProps = project
            .map(p -> p.projectConfig)
            .map(projectConfig -> projectConfig.props)
            .orElseGet(PerspectiveProjectProps::new);

        dynamicProps.addProperty("id", getSessionId().toString());
        dynamicProps.addProperty("locale", sessionLocale(projectProps));
        dynamicProps.addProperty("timeZoneId", sessionTimezoneId(projectProps));

        long currentTime = new Date().getTime();

        JsonObject gwTimezone = new JsonObject();
        TimeZone tz = TimeZone.getDefault();
        gwTimezone.addProperty("id", tz.getID());
        gwTimezone.addProperty("name", tz.getDisplayName());
        // Whole hours via integer division: an offset of 19800000 ms (+5:30) becomes 19800 s, then
        // 330 min, then 5, so the half hour is dropped.
        gwTimezone.addProperty("utcOffset", (tz.getOffset(currentTime) / 1000) / 60 / 60);

        JsonObject gatewayProps = new JsonObject();
        gatewayProps.add("timezone", gwTimezone);
        // Starts false; updateConnectedPropInternal overwrites it once pages connect or close.
        gatewayProps.addProperty("connected", false);
        dynamicProps.add("gateway", gatewayProps);

        JsonObject device = new JsonObject();
        NativeDevice nativeDevice = getSessionCollection().getDevice();

        device.addProperty("type", nativeDevice.type);
        device.addProperty("userAgent", nativeDevice.userAgent);
        device.addProperty("identifier", nativeDevice.id);

        JsonObject timezone = new JsonObject();
        // TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown device
        // zone reports id GMT and offset 0.
        TimeZone deviceTimezone = TimeZone.getTimeZone(nativeDevice.timeZoneId);
        timezone.addProperty("id", deviceTimezone.getID());
        int offset = (deviceTimezone.getOffset(currentTime) / 1000) / 60 / 60;
        timezone.addProperty("utcOffset", offset);

        device.add("timezone", timezone);
        dynamicProps.add("device", device);

        // Merges three sources in this order: module defaults, the configured props, then the
        // values computed above.
        return JsonUtilities.merge(
            PerspectiveModule.defaultSessionProps(),
            sessionPropsConfig.props,
            dynamicProps
        );
    }

    /**
     * The value "Browser" takes the locale from the session collection and "Gateway" takes the JVM
     * default locale. Any other value is returned unchanged as the language tag.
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
     * "Gateway Timezone" uses the JVM zone and "Client Timezone" uses the device's zone id. Any
     * other value is passed through TimeZone.getTimeZone, so an unrecognised id becomes GMT.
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

    /**
     * Last applied config; setup sets it and each updateSessionProps call replaces it.
     */
    private SessionPropsConfig previousConfig;

    @Override
    public void updateSessionProps(SessionPropsConfig config) {
        // Props, custom values and property config are each compared with previousConfig, with a
        // null section treated as empty. Designer sessions reset a changed tree outright; other
        // scopes merge into it.
        var isDesigner = scope() == SessionScope.Designer;

        JsonObject newProps = (config.props == null) ? new JsonObject() : config.props;
        boolean haveNewProps = !newProps.equals((previousConfig.props == null) ? new JsonObject() : previousConfig.props);
        if (haveNewProps) {
            // Recomputes the dynamic values as well, so auth, device, locale and time zone are
            // refreshed whenever configured props change.
            JsonObject sessionPropsToMerge = getInitialSessionPropValues(config);
            PropertyTree propsTree = props.get(PropertyType.props);
            if (isDesigner) {
                propsTree.reset(sessionPropsToMerge);
            } else {
                propsTree.merge(sessionPropsToMerge, true, true);
            }
        }

        JsonObject newCustom = (config.custom == null) ? new JsonObject() : config.custom;
        boolean haveNewCustom = !newCustom.equals((previousConfig.custom == null) ? new JsonObject() : previousConfig.custom);
        if (haveNewCustom) {
            PropertyTree customTree = props.get(PropertyType.custom);
            if (isDesigner) {
                customTree.reset(newCustom);
            } else {
                customTree.merge(newCustom, true, true);
            }
        }

        PropertyConfigCollection newConfig = (config.propConfig == null)
            ? new PropertyConfigCollection()
            : config.propConfig;

        boolean haveNewConfig = !newConfig.equals(previousConfig.propConfig);
        if (haveNewConfig) {
            // shut down the old bindings and replace them with a collection built from the new config
            bindings.shutdown();
            BindingCollection newBindings = BindingCollection.create(
                config.propConfig,
                (targetProp, bindingConfig) -> new ElementBindingHarness(this, targetProp, bindingConfig),
                getLogger(),
                isDesigner
            );
            // The new bindings are resolved and started before they replace the field, so callers
            // never see an unstarted collection.
            newBindings.resolveReferences();
            newBindings.startup();
            this.bindings = newBindings;

            // replace the change scripts collection
            changeScripts.shutdown();
            PropertyChangeScriptCollection newChangeScripts = PropertyChangeScriptCollection.create(
                this,
                config.propConfig,
                isDesigner
            );
            newChangeScripts.startup();
            this.changeScripts = newChangeScripts;
        }

        // Stores the whole config, so the next call diffs all three sections against it.
        previousConfig = config;
    }


    @Override
    public Optional<PageModel> findPage(String pageId) {
        // Empty when no open page has this id; closed pages have already been removed.
        return Optional.ofNullable(this.pages.get(pageId));
    }

    @Override
    public List<PageModel> getPages() {
        // Snapshot taken under the pages lock, then sorted oldest first by creation time.
        List<PageModel> pageCollection;
        synchronized (pages) {
            pageCollection = new ArrayList<>(pages.values());
        }
        pageCollection.sort(Comparator.comparingLong(PageModel::getCreated));
        return pageCollection;
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Override
    public int getViewCount() {
        // Counts only running pages and reads them directly on the calling thread, unlike the
        // component and binding counts.
        return pages.values()
            .stream()
            .filter(AbstractLifecycle::isRunning)
            .mapToInt(PageModel::getViewCount)
            .sum();
    }

    @Override
    public int getComponentCount() {
        try {
            // Runs the sum through the session queue and waits for it; any failure, including
            // interruption, reports 0.
            return queue().runOrSubmit((FragileSupplier<Integer>) () ->
                pages.values()
                    .stream()
                    .filter(AbstractLifecycle::isRunning)
                    .mapToInt(PageModel::getComponentCount)
                    .sum()
            ).get();
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public int getBindingCount() {
        try {
            return queue().runOrSubmit((FragileSupplier<Integer>) () ->
                pages.values()
                    .stream()
                    .filter(AbstractLifecycle::isRunning)
                    .mapToInt(PageModel::getBindingCount)
                    .sum()
            ).get();
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public Locale getLocale() {
        return this.sessionLocale;
    }

    @Override
    public String getTimeZoneId() {
        return this.sessionTimeZoneId;
    }

    @Override
    void onStartupInternal() {
        // Must be called on the session queue; setup and the reference tasks it submits depend on
        // that.
        queue().requireInQueue();

        PerspectiveContext context = getPerspectiveContext();

        try {
            // mdcTeardown sits in finally, so it runs even if setup or a startup step throws.
            mdcSetup();
            setup();

            // setup must come first because it creates the bindings and change scripts started
            // here.
            bindings.resolveReferences();
            bindings.startup();

            changeScripts.startup();

            // Needs the props tree that setup just built.
            setHostAndAddressSessionProps();

            // Schedule the session keep-alive runnable. This will reschedule itself.
            context.getScheduler().schedule(this::sendSessionKeepalive, getKeepAliveIntervalSecs(), TimeUnit.SECONDS);

            maybeScheduleReaper();
            registerStats();

            // Enabled only by the system property perspective.debug.busy-queue; its value in
            // milliseconds becomes the BusyTask sleep.
            Optional.ofNullable(Long.getLong("perspective.debug.busy-queue", null)).ifPresent(busyQueueDelay -> {
                getLogger().warn("Perspective busy queue mode enabled.");
                queue().submit(new BusyTask(busyQueueDelay));
            });
        } finally {
            mdcTeardown();
        }
    }

    @Override
    void onShutdownInternal() {
        // Shuts down bindings, then change scripts, then every page; the two property references
        // are shut down through tasks submitted to the queue.
        queue().requireInQueue();

        try {
            mdcSetup();

            bindings.shutdown();
            changeScripts.shutdown();
            pages.values().forEach(AbstractLifecycle::shutdown);
            queue().submit(() -> localeReference.shutdown());
            queue().submit(() -> timeZoneIdReference.shutdown());

            // Unregister for Translation Events
            getGatewayContext().getEventBus().unregister(changeListener);
        } finally {
            mdcTeardown();
        }
    }

    private void registerStats() {
        // Each gauge calls its getter when sampled, so component and binding gauges wait on the
        // session queue.
        getSessionStats().newBuilder("pages")
            .description("Page Count").units("pages")
            .buildGauge(this::getPageCount);

        getSessionStats().newBuilder("Views")
            .description("View Count").units("views")
            .buildGauge(this::getViewCount);

        getSessionStats().newBuilder("Components")
            .description("Component Count").units("components")
            .buildGauge(this::getComponentCount);

        getSessionStats().newBuilder("Bindings")
            .description("Binding Count").units("bindings")
            .buildGauge(this::getBindingCount);

        getSessionStats().newBuilder("latency")
            .description("Network Latency").units("milliseconds")
            .buildGauge(() -> latency);
    }

    private void setHostAndAddressSessionProps() {
        // The tree is absent only if initProperties was overridden without adding
        // PropertyType.props.
        var propertyTree = getPropertyTreeOf(PropertyType.props);
        if (propertyTree != null) {
            var sessions = getSessionCollection();
            propertyTree.write("host", new JsonPrimitive(sessions.getRemoteHost()), Origin.Session, this);
            propertyTree.write("address", new JsonPrimitive(sessions.getRemoteAddr()), Origin.Session, this);
        } else {
            getLogger().error("Unable to write 'host' session property - session properties not available");
        }
    }

    @Override
    public void onKeepaliveReceived(String pageId, long timestamp) {
        // Touches first, so even a keepalive for an unknown page keeps the session alive.
        touch();

        PageModel page = pages.get(pageId);
        if (page != null) {
            page.onKeepaliveReceived(timestamp);
            // Treats the echoed timestamp as a System.nanoTime reading: sent at 1000000000 ns and
            // received at 1045000000 ns gives 45 ms.
            latency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - timestamp);
        }
    }

    public JsonArray getPageReport() {
        // Must run on the session queue.
        queue().requireInQueue();
        JsonArray array = new JsonArray();
        pages.values().stream().map(PageModel::briefReport)
            .forEach(array::add);
        return array;
    }

    @Nonnull
    @Override
    public PageModel getOrCreatePage(@Nonnull String pageId) {
        // only creates a new page if none exists for this id
        PageModel page = pages.computeIfAbsent(pageId, this::newPage);
        // Runs whether or not the page already existed.
        updateConnectedProp(); // update gateway.connected prop
        return page;
    }

    @Nonnull
    protected PageModel newPage(@Nonnull String pageId) {
        // Factory used by getOrCreatePage; subclasses may override it to supply their own
        // PageModel.
        return new PageModel(this, getGson(), getLogger(), pageId);
    }

    @Override
    public void onSessionInit(JsonObject sessionInitResponse) {
        // no-op implementation; override to do custom 'session-init' work
    }

    /**
     * Called from the constructor to fill handlers.
     */
    abstract MessageProtocolDispatcher initHandlers();

    @Override
    public void receive(MessageChannel channel, String protocol, Reader payload) {
        // Every message counts as activity and is marked in the receive stats before routing.
        // Session protocols take priority; anything else goes to the page with the channel's id,
        // and messages for unknown pages are logged and dropped.
        touch(); // keep session alive
        var sessionStats = getSessionStats();
        sessionStats.getMessagesRecv().mark();

        if (handlers.handles(protocol)) {
            handlers.receive(channel, protocol, payload);
        } else {
            var group = pages.get(channel.getPageId());
            if (group == null) {
                getLogger().errorf(
                    "Received message \"%s\" for unknown view-group \"%s\"",
                    protocol,
                    channel.getPageId()
                );
            } else {
                group.receive(channel, protocol, payload);
            }
        }
    }

    private void updateConnectedPropInternal() {
        queue().requireInQueue();
        // allMatch on an empty stream is true, so a session with no pages reports
        // gateway.connected as true.
        boolean isConnected = pages.values().stream().allMatch(PageModel::isConnected);

        props.get(PropertyType.props)
            .write(
                "gateway.connected",
                new JsonPrimitive(isConnected),
                Origin.Session, this
            );
    }

    private void updateConnectedProp() {
        // Routes the write through the session queue, because updateConnectedPropInternal requires
        // being on it.
        queue().runOrSubmit(this::updateConnectedPropInternal);
    }

    /**
     * With max idle 60000 ms, 60 s exceeds 30 and the result is 30. With 20000 ms the result is
     * 20/4 = 5. With 30000 ms the result is 30/4 = 7 by integer division. With 2000 ms the result
     * is 2/4 = 0, raised to 1.
     */
    public long getKeepAliveIntervalSecs() {
        // default is 30 seconds, user config is milliseconds
        long keepAliveSecs = 30;
        long maxIdleSecs = GatewayHook.getMaxIdleTimeMs() / 1000;

        if (maxIdleSecs <= keepAliveSecs) {
            // If the max idle time is less than the keep alive interval,
            // set the keepalive interval to the max idle time / 4
            return Math.max(1, (maxIdleSecs / 4));
        }

        return keepAliveSecs;
    }

    @Override
    public void notifyConnected(MessageChannel channel) {
        // Creates the page if this id is new, so a connect can open a page.
        getOrCreatePage(channel.getPageId()).notifyConnected(channel);
        updateConnectedProp(); // update gateway.connected prop
    }

    @Override
    public void notifyDisconnected(MessageChannel channel) {
        // A disconnect on an unknown page only refreshes the connected prop. Otherwise a timeout
        // is scheduled after getPageTimeout seconds, and its task hops onto the session queue to
        // run onPageTimeout.
        PageModel page = pages.get(channel.getPageId());
        if (page != null) {
            page.notifyDisconnected(channel);
            var ses = getPerspectiveContext().getScheduler();
            page.setPageTimeout(ses.schedule(
                () -> {
                    queue().submit(() -> onPageTimeout(page));
                },
                getPageTimeout(),
                TimeUnit.SECONDS
            ));
        }
        updateConnectedProp(); // update gateway.connected prop
    }

    protected abstract void maybeScheduleReaper();

    @Override
    public void closePage(String pageId) {
        queue().requireInQueue();
        // Removes the page without leaving a closed message, so a later visit reports the page as
        // missing.
        PageModel page = pages.remove(pageId);
        if (page != null) {
            page.shutdown();
        }
        maybeScheduleReaper();
        updateConnectedProp(); // update gateway.connected prop
    }

    private void updateLocale(PropertyTreeChangeEvent e) {
        // A tag that cannot be parsed falls back to the JVM default locale. The change is posted
        // as a LocaleChangeEvent to both the event manager and the event bus.
        var languageTag = TypeUtilities.toString(e.readValue().getValue());

        this.sessionLocale = LocaleUtils.parseLocale(languageTag).orElseGet(Locale::getDefault);

        getEventManager().post(new LocaleChangeEvent());
        getEventBus().post(new LocaleChangeEvent());
    }

    private void updateTimeZoneId(PropertyTreeChangeEvent e) {
        // Stored as is: unlike the locale, there is no parsing and no fallback.
        var id = TypeUtilities.toString(e.readValue().getValue());
        this.sessionTimeZoneId = id;
    }

    @Override
    public void closePage(String pageId, @Nullable String message) {
        queue().requireInQueue();

        // Records the message first, using getPageClosedMessage when none is given.
        closedPages.put(pageId, (message == null) ? getPageClosedMessage() : message);

        // we'll reap this after a minute or so, in case the page isn't coming back
        // but if they do, at least they'll get some idea what happened

        ClosedPageReaper closedPageReaper = new ClosedPageReaper(pageId);
        // After one minute the reaper is submitted to the session queue and removes the message.
        getPerspectiveContext().getScheduler().schedule(() -> {
            queue().submit(closedPageReaper);
        }, 1, TimeUnit.MINUTES);

        PageModel page = pages.remove(pageId);
        if (page != null) {
            page.shutdown();
        }
        maybeScheduleReaper();
        updateConnectedProp(); // update gateway.connected prop
    }

    @Override
    public void visitPage(String pageId, InternalSession.PageVisitor visitor) {
        // The closed message is checked before the open pages, so within the minute after a close
        // the visitor gets onPageClosed.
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
        // Rechecked on the queue because the page may have reconnected or been closed during the
        // timeout; only a running, still disconnected page is closed.
        if (isRunning() && page.isRunning() && !page.isConnected()) {
            closePage(page.getId());
        }
    }

    @Override
    protected void broadcast(String protocol, String payload) {
        // A failure on one page is logged at debug level and does not stop delivery to the rest.
        forEachPage(p -> {
            try {
                p.send(protocol, payload);
            } catch (Exception ex) {
                getLogger().debugf("Unable to send '%s' message to page '%s'", protocol, p.getId(), ex);
            }
        });
    }

    @Override
    public void refreshBinding(PropertyKey property) {
        queue().requireInQueue();
        // Looks up the session-level binding on the property and throws IllegalArgumentException
        // when there is none.
        var binding = bindings.get(property);
        if (binding != null) {
            binding.refresh();
        } else {
            throw new IllegalArgumentException(String.format("No binding on property \"%s\".", property));
        }
    }

    void forEachPage(Consumer<PageModel> pageModelConsumer) {
        // Holds the same monitor that the page snapshots use while the consumer runs.
        synchronized (this.pages) {
            this.pages.values().forEach(pageModelConsumer);
        }
    }

    /**
     * Clears one closedPages entry once its minute is up; it does nothing if the session has
     * stopped.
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

    // Broadcasts updated translation settings to all pages of this session
    private class TranslationSettingsChangeListener {
        /**
         * Reads the gateway's current translation settings, serializes their four flags, and
         * broadcasts them to every page.
         */
        @Subscribe
        private void onTranslationSettingsChanged(TranslationUpdateEvent event) {

            var translationSettings = IgnitionGateway.get().getLocalizationManager().getTranslationSettings();

            var props = new TranslationSettingsMessage(
                translationSettings.getCaseInsensitive(),
                translationSettings.getIgnoreWhitespace(),
                translationSettings.getIgnoreTags(),
                translationSettings.getIgnorePunctuation());
            var payload = getGson().toJson(props);

            broadcast("update-translation-settings", payload);
        }
    }

    /**
     * Sleeps on the queue thread for the configured delay, then resubmits itself while the session
     * runs, keeping the queue occupied.
     */
    private class BusyTask implements Runnable {
        final long delay;


        BusyTask(long delay) {
            this.delay = delay;
        }

        @Override
        public void run() {
            try { Thread.sleep(delay); } catch (InterruptedException ignored) {}

            if (isRunning()) {
                queue().submit(this);
            }
        }
    }

}
