/*
 * Holds every Perspective project session that belongs to one HTTP session, keyed by project name,
 * and ties their lifetime to that HTTP session: binding the collection as a session attribute
 * starts it, and unbinding shuts it down. A module-shutdown event removes the attribute, so
 * unbinding and shutdown follow. Incoming channel messages go through receive, which handles the
 * session-init and component-defaults protocols itself and forwards all others to the project
 * session for the channel's project. Project sessions are created lazily and started on their own
 * queue, and closed ones are remembered for a minute by project and session UUID so they cannot be
 * reattached. Client-scope collections also track a fixed set of system redundancy tags and
 * include them, with the gateway name and time zone, in the session-init reply.
 */
package com.garvozo.perspective.gateway.session;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.JSType;
import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.auth.FramingOption;
import com.garvozo.perspective.gateway.api.AuthChallengeRequest;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.api.WebAuthDiagnostics;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.event.ModuleShutdownEvent;
import com.garvozo.perspective.gateway.messages.designer.StructureChangeCommandMsg;
import com.garvozo.perspective.gateway.messages.json.LogMessage;
import com.garvozo.perspective.gateway.messages.lifecycle.FetchDefaultPropsMsg;
import com.garvozo.perspective.gateway.messages.lifecycle.SessionInitMsg;
import com.garvozo.perspective.gateway.model.MessageChannel;
import com.garvozo.perspective.gateway.model.PageModel;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.MDC;

/**
 * A collection of perspective sessions associated with this HTTP Session. This is added as an attribute to the
 * session object with a key of {@link PerspectiveSessionCollection#SESSION_KEY}. It is shut down automatically
 * when it is unbound from the HTTP session.
 *
 * It receives messages from the message channels of its sessions. Protocols common to all perspective sessions
 * are handled here, specifically:
 *
 * * 'session-init', initializes this collection in response to the web page javascript loading in.
 * * 'component-defaults', returns a map of each component's name in this installation to a default props json object.
 *
 * Otherwise, messages are routed to the project session for the channel's project.
 */
public class PerspectiveSessionCollection extends AbstractLifecycle
        implements HttpSessionBindingListener, HttpSessionIdListener
{

    /**
     * Shared by all collections; handleLogs writes log lines reported by the browser here, mapping
     * the client's numeric level onto this logger's levels.
     */
    private static final LoggerEx CLIENT_LOGGER = LoggerEx.newBuilder().build("Perspective.Client");

    /**
     * Attribute name under which the collection is stored on the HttpSession; the module-shutdown
     * listener removes this attribute only while it still refers to this instance.
     */
    public static final String SESSION_KEY = "perspective-session";

    public final PerspectiveContext context;
    /**
     * Current HTTP session id, possibly null until valueBound sets it. sessionIdChanged swaps it
     * and valueUnbound clears it, both by compare-and-set. It is atomic because those callbacks
     * and the logger's MDC lookup may read it from different threads.
     */
    private final AtomicReference<String> id;
    /**
     * Random per-instance id, separate from the HTTP session id; it is sent to the browser as "id"
     * in the session-init reply.
     */
    public final String uuid;
    public final SessionScope scope;
    private final ModuleShutdownListener moduleShutdownListener;
    /**
     * Created only for Client scope in initForScope and stays null for Designer scope, so each use
     * checks for null first.
     */
    private SystemStatusInfo statusInfo;

    private final LoggerEx log;
    /**
     * Project name to running session. Single calls such as get or computeIfAbsent lock the map
     * internally, and compound steps synchronize on the map itself. That same monitor guards
     * closedSessions.
     */
    private final Map<String, InternalSession> projectSessions = Collections.synchronizedMap(new HashMap<>());

    /**
     * Maps a (project name, session UUID) pair to the message it was closed with; closeSession
     * adds entries and ClosedSessionReaper removes each one a minute later.
     */
    @GuardedBy("projectSessions")
    private final Map<Pair<String, UUID>, String> closedSessions = new HashMap<>();

    /**
     * Serializer used by the dispatcher and exposed through getGson, with adapters added for
     * structure-change commands and the web-auth, challenge and framing types. The web-auth status
     * adapter is created with the flag true.
     */
    private final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson(gsonBuilder -> gsonBuilder
            .registerTypeAdapter(StructureChangeCommandMsg.class, new StructureChangeCommandMsg.GsonAdapter())
            .registerTypeAdapter(WebAuthStatus.class, new WebAuthStatus.GsonAdapter(true))
            .registerTypeAdapter(WebAuthDiagnostics.class, new WebAuthDiagnostics.GsonAdapter())
            .registerTypeAdapter(AuthChallengeRequest.class, new AuthChallengeRequest.GsonAdapter())
            .registerTypeAdapter(FramingOption.class, new FramingOption.GsonAdapter()));
    /**
     * Dispatcher for the protocols this collection handles itself; built in the constructor from
     * this gson and log.
     */
    private final Handlers handlers;
    private final String remoteHost;
    private final String remoteAddr;
    private final List<Locale> locales;
    /**
     * Running sum of every value passed to setRecentBytesSent; BigInteger keeps the sum from
     * overflowing a long.
     */
    private BigInteger totalBytesSent = BigInteger.ZERO;
    /**
     * Last value passed to setRecentBytesSent; null until the first call.
     */
    private Long recentBytesSent;
    private final NativeDevice nativeDevice;
    private final ImmutableCollection<String> securityZones;


    /**
     * Private; instances are made only through Builder.create.
     */
    private PerspectiveSessionCollection(
            PerspectiveContext context,
            String sessionId,
            SessionScope scope,
            String remoteHost,
            String remoteAddr,
            List<Locale> locales,
            @Nonnull ImmutableCollection<String> securityZones,
            NativeDevice nativeDevice
    ) {
        // The MDC value is an object whose toString reads id each time a line is logged. Log lines
        // therefore carry the current HTTP session id even after valueBound or an id change
        // replaces it.
        log = LoggerEx.newBuilder()
                .mdcContext("session-id", new Object()
                {
                    @Override
                    public String toString() {
                        return id.get();
                    }
                })
                .build("Perspective.Session");

        this.context = context;
        id = new AtomicReference<>(sessionId);
        this.scope = scope;
        handlers = new Handlers(gson, log);
        this.remoteHost = remoteHost;
        this.remoteAddr = remoteAddr;
        this.securityZones = securityZones;
        this.nativeDevice = nativeDevice;

        uuid = UUID.randomUUID().toString();

        // Keeps a private copy of the locales; a null or empty list falls back to a one-element
        // list holding the JVM default locale. For example, an empty list becomes
        // [Locale.getDefault()], so getLocale always has an element.
        this.locales = Optional.ofNullable(locales)
                        .filter(l -> !l.isEmpty())
                        .map(ArrayList::new)
                        .orElseGet(() -> new ArrayList<>(Collections.singletonList(Locale.getDefault())));

        // Runs after context is assigned, because the Client branch reads the gateway context from
        // it.
        initForScope();

        moduleShutdownListener = new ModuleShutdownListener();
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public Gson getGson()
    {
        return gson;
    }

    /**
     * The first locale is the preferred one, and the constructor guarantees that the list is never
     * empty.
     */
    public Locale getLocale() {
        return locales.get(0);
    }

    /**
     * This and the next three methods delegate to the native device passed through the builder.
     */
    public boolean isValidMobile(){
        return nativeDevice.isValidMobile();
    }

    public boolean isValidWorkstation(){
        return nativeDevice.isValidWorkstation();
    }

    public boolean isBrokeredAuth() { return nativeDevice.isBrokeredAuth(); }

    public NativeDevice getDevice(){return nativeDevice;}

    /**
     * Hands the challenge response, which may be null, to the device to apply.
     */
    public void validate(@Nullable String challengeResponse) {
        nativeDevice.applyChallengeResponse(challengeResponse);
    }

    /**
     * Returns a copy, so callers cannot change the stored locales.
     */
    public List<Locale> getLocales() {
        return new ArrayList<>(locales);
    }

    /**
     * Chooses the session type by scope: Client gets SecuredPerspectiveProjectSession and Designer
     * gets PerspectiveDesignSession, while any other scope throws IllegalStateException. Startup
     * is run on the session's own queue, and join blocks until it finishes, so the returned
     * session is already running. It is called from computeIfAbsent, so this all happens while the
     * map's lock is held.
     */
    @Nonnull
    private InternalSession createAndStartupSession(@Nonnull String project) {
        InternalSession session;

        if (scope == SessionScope.Client) {
            session = new SecuredPerspectiveProjectSession(this, project);
        } else if (scope == SessionScope.Designer) {
            session = new PerspectiveDesignSession(this, project);
        } else {
            throw new IllegalStateException("Unrecognized scope");
        }

        // start up the session on the session queue
        session.queue().runOrSubmit((FragileRunnable) session::startup).join();

        // paranoid check to ensure that the session is actually running
        assert session.isRunning() : "Session is not running";

        return session;
    }

    /**
     * Find an existing project session if one exists, otherwise create a new one.
     */
    @Nonnull
    public InternalSession getOrCreateSession(@Nonnull String projectName) {
        // computeIfAbsent on the synchronized map holds the map lock for the whole call. Two
        // concurrent requests for the same project therefore create only one session; the second
        // caller waits for startup and receives the same instance.
        return projectSessions.computeIfAbsent(projectName, this::createAndStartupSession);
    }

    /**
     * Use this if your session must only attach to a single session ID / project pair.
     *
     * @throws SessionClosedException if a session that had been closed previously.
     */
    @Nonnull
    public InternalSession getOrCreateSession(@Nonnull String projectName, UUID sessionId) {
        // Holding the map lock across the closed-check and the lookup makes them atomic with
        // respect to closeSession and the reaper, which use the same lock. The nested lock taken
        // inside computeIfAbsent is reentrant.
        synchronized (projectSessions) {
            // check if session that we are attempting to re-use has been closed
            String closureMessage = closedSessions.get(Pair.of(projectName, sessionId));
            // For example, after closeSession records ("A", u), any call with ("A", u) throws for
            // about a minute, while a different UUID for project "A" still reaches an existing or
            // new session.
            if (closureMessage != null) {
                throw new SessionClosedException(projectName, sessionId, closureMessage);
            }

            return getOrCreateSession(projectName);
        }
    }

    @Nonnull
    public Optional<InternalSession> findProjectSession(@Nonnull String project) {
        // Looks up a session without creating one; empty when the project has no running session.
        return Optional.ofNullable(projectSessions.get(project));
    }

    private void initForScope()
    {
        // Only client collections track system status; designer collections leave statusInfo null.
        if (scope == SessionScope.Client) {
            statusInfo = new SystemStatusInfo(context.getGatewayContext());
            statusInfo.subscribe();
        }
    }

    public SessionScope getScope() {
        return scope;
    }

    public PerspectiveContext getContext() {
        return context;
    }

    /////////////////// HttpSessionBindingListener methods ///////////////////

    @Override
    public void valueBound(HttpSessionBindingEvent event) {
        // The servlet container calls this when the collection is set as a session attribute. The
        // id is copied from the real HTTP session before startup, so onStartup and everything it
        // logs see the right id.
        String httpSessionId = event.getSession().getId();

        log.debug("Begin session startup...");
        id.set(httpSessionId);
        startup();

        log.debug("Session startup complete.");
    }

    @Override
    public void valueUnbound(HttpSessionBindingEvent event) {
        String httpSessionId = event.getSession().getId();

        log.debug("Begin session shutdown...");
        // Shutdown runs before the id is cleared, so its log lines still carry the session id. The
        // id is then cleared only if it still equals the unbinding session's id.
        shutdown();
        // make sure that the id we're shutting down is the one we thought we were attached to
        id.compareAndSet(httpSessionId, null);

        log.debug("Session shutdown complete.");
    }

    public Optional<HttpSession> getHttpSession() {
        HttpSession httpSession;

        // A null id yields an empty result without any lookup.
        String sessionId = id.get();

        if (sessionId == null) {
            // if collection isn't running yet
            httpSession = null;
        } else {
            // Designer ids are resolved through the gateway session manager and client ids through
            // the web resource manager; an unknown id gives an empty result.
            if (scope == SessionScope.Designer) {
                // designer sessions are looked up through the gateway session manager
                httpSession = context.getGatewayContext().getGatewaySessionManager().findSession(sessionId);
            } else {
                httpSession = IgnitionGateway.get()
                                             .getWebResourceManager()
                                             .getHttpSession(sessionId)
                                             .orElse(null);
            }
        }

        return Optional.ofNullable(httpSession);
    }

    /////////////////// HttpSessionIdListener methods ///////////////////

    // follow the HTTP session when its id changes, and log it
    @Override
    public void sessionIdChanged(HttpSessionEvent event, String oldSessionId) {
        // The compare-and-set moves to the new id only when the old id matches the one held here,
        // so events about other sessions leave id unchanged.
        String httpSessionId = event.getSession().getId();

        if (id.compareAndSet(oldSessionId, httpSessionId)) {
            log.debugf("HttpSession ID changed from '%s'", oldSessionId);
        }
    }

    /////////////////// start + end ///////////////////

    private class ModuleShutdownListener
    {
        /**
         * Registered on the Perspective event bus in onStartup. It removes the collection from its
         * HTTP session, which makes the container call valueUnbound and so shut the collection
         * down. The identity check leaves a different object stored under the same key untouched.
         */
        @Subscribe
        public void onModuleShutdown(ModuleShutdownEvent ignored)
        {
            if (PerspectiveSessionCollection.this.isRunning()) {
                final Optional<HttpSession> optHttpSession = PerspectiveSessionCollection.this.getHttpSession();
                // There is nothing to remove when the id is unset or the HTTP session can no
                // longer be found.
                if (optHttpSession.isEmpty()) {
                    PerspectiveSessionCollection.this.log.debug("Will not remove Session Collection from " +
                            "Http Session: already detached");
                    return;
                }

                final HttpSession httpSession = optHttpSession.get();
                final Object sessionAttribute = httpSession.getAttribute(SESSION_KEY);

                if (sessionAttribute == PerspectiveSessionCollection.this) {
                    httpSession.removeAttribute(SESSION_KEY);
                }
            } else {
                log.debug("Will not remove Session Collection from Http Session: Session Collection isn't running");
            }

        }
    }

    /**
     * Called by the lifecycle when startup runs from valueBound. Only client collections listen
     * for session id changes.
     */
    @Override
    protected void onStartup()
    {
        // register for module shutdown in order to clean up
        getContext().getEventBus().register(moduleShutdownListener);
        if (scope == SessionScope.Client) {
            IgnitionGateway.get().getWebResourceManager().addHttpSessionIdListener(this);
        }
    }

    /**
     * Undoes the registrations made in onStartup, shuts down every project session, and releases
     * the tag subscriptions.
     */
    @Override
    public void onShutdown()
    {
        if (scope == SessionScope.Client) {
            IgnitionGateway.get().getWebResourceManager().removeHttpSessionIdListener(this);
        }

        // An IllegalArgumentException from unregister is logged rather than rethrown, so the rest
        // of the cleanup still runs.
        try {
            // unregister module shutdown listener
            getContext().getEventBus().unregister(moduleShutdownListener);
        } catch (IllegalArgumentException e) {
            this.log.error("Unable to unregister module shutdown listener from perspective " +
                    "context event bus", e);
        }

        // Each session's shutdown is submitted to its own queue, so sessions shut down
        // concurrently, and the wait across all of them is capped at one minute. On a timeout or
        // failure the error is logged and the map is still cleared. Holding the lock blocks
        // computeIfAbsent, so no session can be created meanwhile.
        synchronized (projectSessions) {
            // run session destruction on each running session
            // noinspection unchecked,rawtypes
            CompletableFuture<?>[] futures = projectSessions.values()
                    .stream()
                    .map(session -> session.queue().runOrSubmit((FragileRunnable) session::shutdown))
                    .toArray(CompletableFuture[]::new);

            // wait for all sessions to be destroyed before moving on
            try {
                CompletableFuture.allOf(futures).get(1, TimeUnit.MINUTES);
            } catch (Exception e) {
                log.error("Unexpected problem while waiting for all sessions to shut down", e);
            }

            projectSessions.clear();
        }

        // Null for Designer scope, which never subscribed.
        if (statusInfo != null) {
            statusInfo.unsubscribe();
        }
    }

    /**
     * Fired by the downstream underlying message channel when the websocket connection is open.
     */
    public void notifyConnected(MessageChannel channel) {
        // we use channel.getProject to create/find the session
        InternalSession session = getOrCreateSession(channel.getProject());

        // but then let that session know that it is connected to the new "target"
        //  this has implications for where messages destined for page ids are sent to
        session.queue().submit(() -> session.notifyConnected(channel));
    }

    /**
     * Unlike notifyConnected, this never creates a session and calls it on the current thread
     * rather than through its queue; an unknown project is ignored.
     */
    public void notifyDisconnected(MessageChannel channel) {
        InternalSession project = projectSessions.get(channel.getProject());

        if (project != null) {
            project.notifyDisconnected(channel);
        }
    }

    /**
     * Must run on the session's own queue, which requireInQueue enforces. The debug line is
     * written inside session.mdc so that it carries the session's logging context.
     */
    void timeoutSession(InternalSession session) {
        session.queue().requireInQueue();

        LoggerEx logger = session.getLogger();
        if (logger.isDebugEnabled()) session.mdc(() -> {
            logger.debug("Session timed out.");
        });

        session.destroySession();
    }

    /**
     * The two-argument remove succeeds only if the project still maps to this exact instance;
     * otherwise checkArgument throws IllegalArgumentException.
     */
    void removeSession(@Nonnull InternalSession session) {
        String key = session.getProjectName();
        boolean removed = projectSessions.remove(key, session);

        Preconditions.checkArgument(removed);
    }

    /**
     * Scheduled by closeSession. When it runs, it drops one closed-session entry, after which the
     * same project and UUID may again get a session.
     */
    private class ClosedSessionReaper implements Runnable {

        private final String projectName;
        private final UUID sessionId;

        private ClosedSessionReaper(String projectName, UUID sessionId) {
            this.projectName = projectName;
            this.sessionId = sessionId;
        }

        @Override
        public void run() {
            // Takes the same lock that guards closedSessions for every other reader and writer.
            synchronized (projectSessions) {
                String closureMessage = closedSessions.remove(Pair.of(projectName, sessionId));
                log.debugf("Reaped session %s associated with project %s. Message: %s",
                        sessionId,
                        projectName,
                        closureMessage);
            }
        }
    }

    // prevent this session from being resumed
    void closeSession(@Nonnull InternalSession session, String closureMessage) {
        String projectName = session.getProjectName();
        UUID sessionId = session.getSessionId();

        // Removal, recording and scheduling happen under one lock, so getOrCreateSession(project,
        // uuid) sees either the live session or the closed entry, never a gap between them.
        // Example: after a close, the same pair throws SessionClosedException until the reaper
        // runs a minute later, and afterwards it gets a fresh session.
        synchronized (projectSessions) {
            // Fails with IllegalArgumentException before anything is recorded when the session is
            // not the one mapped for its project.
            boolean removed = projectSessions.remove(projectName, session);
            Preconditions.checkArgument(removed);

            // add to map of closed sessions
            closedSessions.put(Pair.of(projectName, sessionId), closureMessage);

            // reap closed session after a minute
            ClosedSessionReaper closedSessionReaper = new ClosedSessionReaper(projectName, sessionId);
            getContext().getScheduler().schedule(closedSessionReaper, 1, TimeUnit.MINUTES);
        }
    }


    /////////////////// event handling ///////////////////

    public void receive(MessageChannel channel, String protocol, Reader payload) {
        // Collection-level protocols take precedence. Any other message goes to the channel's
        // project session without creating one, and it is dropped with a warning if there is none.
        if (handlers.handles(protocol)) {
            handlers.receive(channel, protocol, payload);
        } else {
            InternalSession project = projectSessions.get(channel.getProject());
            if (project != null) {
                project.receive(channel, protocol, payload);
            } else {
                log.warnf("Received message \"%s\" for project \"%s\", but session is not running this project.",
                        protocol,
                        channel.getProject());
            }
        }
    }

    /**
     * The parameter hides the log field inside this method.
     */
    public void handleLogs(LogMessage log) {
        try {
            // The MDC entry lasts only for this call and is removed in finally, so it does not
            // leak onto later log lines on this thread.
            MDC.put("perspective-session", id);

            // map the client's numeric log level onto the client logger's levels
            int level = log.level;
            // Thresholds are inclusive: 1000 maps to trace, 1001 to 2000 to debug, 2500 to info,
            // and 5001 or more to fatal, while zero or negative levels map to trace.
            if (level <= 1000) {
                CLIENT_LOGGER.trace(log.message);
            } else if (level <= 2000) {
                CLIENT_LOGGER.debug(log.message);
            } else if (level <= 3000) {
                CLIENT_LOGGER.info(log.message);
            } else if (level <= 4000) {
                CLIENT_LOGGER.warn(log.message);
            } else if (level <= 5000) {
                CLIENT_LOGGER.error(log.message);
            } else {
                CLIENT_LOGGER.fatal(log.message);
            }
        } finally {
            MDC.remove("perspective-session");
        }
    }


    /////////////////// GSON handlers ///////////////////

    private class Handlers extends MessageProtocolDispatcher {
        /**
         * The session-init handler ignores the decoded message body and uses only the channel.
         */
        Handlers(Gson gson, LoggerEx log) {
            super(gson, log);

            register("session-init", (channel, msg) -> sessionInit(channel), SessionInitMsg.class);
            register("component-defaults", this::defaultProperties, FetchDefaultPropsMsg.class);
        }

        /**
         * Needs the project session to exist already; otherwise it warns and sends no reply. The
         * reply is built on the project's queue, where page state is read, and then sent from the
         * shared executor so the write does not occupy that queue.
         */
        void sessionInit(MessageChannel channel) {
            final JsonObject json = new JsonObject();

            InternalSession project = projectSessions.get(channel.getProject());
            if (project == null) {
                log.warnf("Received session-init, but no project created. Project=%s",
                        channel.getProject());
                return;
            }

            project.queue().submit(() -> {
                log.debugf("Session-init reconnecting to running project");

                // On a reconnect this returns the existing page and its state; otherwise a new
                // page is created.
                PageModel pageModel = project.getOrCreatePage(channel.getPageId());
                json.add("sessionState", pageModel.report());
                json.addProperty("created", pageModel.getCreated());
                json.addProperty("id", uuid);

                // let the project session contribute to the init message
                project.onSessionInit(json);

                // force is true, so gateway data is always included even when no tag changed, and
                // each call resets the updated flag.
                if (statusInfo != null) {
                    statusInfo.jsonData(true).ifPresent(redundantJson -> json.add("gateway", redundantJson));
                }

                // send the message off the session queue
                context.getExecutorService().submit(() -> {
                    // The reply is sent first, and only afterwards is the page model given the
                    // installed modules.
                    trySend(channel, "session-init", json);

                    // pass info about the installed modules to the page model
                    pageModel.updateModulesInfo(context.getGatewayContext().getModuleManager().getModules());
                });
            });
        }


        /**
         * Builds a reply that maps each registered component id to its type, module, default props
         * and optional child position defaults. A "view" entry and the meta and session defaults
         * are added after the loop. The reply is sent on the requesting channel.
         */
        void defaultProperties(MessageChannel channel, FetchDefaultPropsMsg msg) {
            JsonObject components = new JsonObject();

            ComponentRegistry registry = context.getComponentRegistry();
            registry.get().forEach((id, component) -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("type", component.id());
                entry.addProperty("module", component.moduleId());
                entry.add("defaults", component.defaultProperties());

                component.childPositionDefaults()
                        .ifPresent(v -> entry.add("childPositionDefaults", v));

                components.add(id, entry);
            });

            JsonObject viewProps = new JsonObject();
            viewProps.add("defaults", PerspectiveModule.defaultViewProps());
            components.add("view", viewProps);

            JsonObject json = new JsonObject();
            json.add("components", components);
            json.add("meta", PerspectiveModule.defaultMetaProps());
            json.add("session", PerspectiveModule.defaultSessionProps());

            trySend(channel, "component-defaults", json);
        }
    }

    /////////////////// builder ///////////////////

    @Nonnull
    public static Builder builder() {
        // This is the only way to obtain an instance, because the constructor is private.
        return new Builder();
    }

    /**
     * Tracks six system redundancy tags. tagChanged stores the latest value for each tag and marks
     * the data as updated, and jsonData turns the values into the "gateway" object of the
     * session-init reply.
     */
    class SystemStatusInfo implements TagChangeListener {
        /**
         * Keyed by path string; tagChanged looks up entries by the event's full path string.
         */
        private final Map<String, NickNamedTagValue> valueMap = new HashMap<>(7);

        private final GatewayContext context;

        /**
         * Starts true, so the first jsonData call returns data even without force.
         */
        boolean updated = true;

        SystemStatusInfo(GatewayContext context) {
            this.context = context;
            valueMap.put(
                    "[System]Gateway/Redundancy/Role",
                    new NickNamedTagValue("role", "[System]Gateway/Redundancy/Role"));
            valueMap.put(
                    "[System]Gateway/Redundancy/isMaster",
                    new NickNamedTagValue("isMaster", "[System]Gateway/Redundancy/isMaster"));
            valueMap.put(
                    "[System]Gateway/Redundancy/IsActive",
                    new NickNamedTagValue("isActive", "[System]Gateway/Redundancy/IsActive"));
            valueMap.put(
                    "[System]Gateway/Redundancy/ActivityLevel",
                    new NickNamedTagValue("activityLevel", "[System]Gateway/Redundancy/ActivityLevel"));
            valueMap.put(
                    "[System]Gateway/Redundancy/IsConnected",
                    new NickNamedTagValue("isConnected", "[System]Gateway/Redundancy/IsConnected"));
            valueMap.put(
                    "[System]Gateway/Redundancy/PeerId",
                    new NickNamedTagValue("peerId", "[System]Gateway/Redundancy/PeerId"));
        }

        @Override
        public void tagChanged(TagChangeEvent e) {
            // Events for untracked paths still set updated.
            var nntv = valueMap.get(e.getTagPath().toStringFull());
            if (nntv != null) {
                nntv.lastValue = e.getValue();
            }

            updated = true;
        }

        /**
         * Returns the system security context for this listener.
         */
        public SecurityContext getSecurityContext() {
            return SecurityContext.systemContext();
        }

        /**
         * Returns empty only when nothing changed and force is false. Otherwise each tracked tag
         * that holds a value is added under its short name, converted through the JSType of that
         * value, and updated is cleared.
         */
        Optional<JsonObject> jsonData(boolean force) {
            if (!updated && !force) {
                return Optional.empty();
            } else {
                final JsonObject json = new JsonObject();
                valueMap.values().forEach((nntv) -> nntv.value().ifPresent(val -> {
                    json.add(nntv.jsonName, JSType.ofObject(val.getValue()).toJsonPrimitive(val.getValue()));
                }));

                json.addProperty("name", context.getSystemPropertiesManager().getSystemName());

                JsonObject timezone = new JsonObject();
                timezone.addProperty("id", TimeZone.getDefault().getID());
                timezone.addProperty("name", TimeZone.getDefault().getDisplayName());
                // The raw offset excludes daylight saving and is given in milliseconds; integer
                // division truncates it to whole hours toward zero, so -18000000 gives -5 and
                // 19800000 gives 5.
                timezone.addProperty("utcOffset", TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60);
                json.add("timezone", timezone);

                updated = false;
                return Optional.of(json);
            }
        }

        /**
         * Subscribes every tracked path, with nCopies supplying this listener once per path so
         * that both lists have the same length.
         */
        public void subscribe() {
            List<TagPath> paths = valueMap.values().stream().map((nntv) -> nntv.tagPath).collect(Collectors.toList());
            context.getTagManager().subscribeAsync(paths, Collections.nCopies(paths.size(), this));
        }

        public void unsubscribe() {
            List<TagPath> paths = valueMap.values().stream().map((nntv) -> nntv.tagPath).collect(Collectors.toList());
            context.getTagManager().unsubscribeAsync(paths, Collections.nCopies(paths.size(), this));
        }

        class NickNamedTagValue {
            String jsonName;
            String path;
            TagPath tagPath;
            /**
             * Starts as a derived value of unknown quality, so value() is present even before the
             * first change arrives.
             */
            QualifiedValue lastValue = QualifiedValue.UNKNOWN.derive();

            NickNamedTagValue(String name, String tagPath) {
                jsonName = name;
                path = tagPath;
                init();
            }

            /**
             * If parsing fails, tagPath stays null and only a warning is logged.
             */
            private void init() {
                try {
                    tagPath = TagPathParser.parse(path);
                } catch (IOException e) {
                    log.warnf("Failed creating tag path for perspective system info given path '%s'", path);
                }
            }

            Optional<QualifiedValue> value() {
                return lastValue == null ? Optional.empty() : Optional.of(lastValue);
            }
        }
    }

    /**
     * Every setter is optional: unset fields reach the constructor as null, except securityZones,
     * which defaults to an empty set.
     */
    public static class Builder {

        private PerspectiveContext context;
        private String sessionId;
        private SessionScope scope;
        private String remoteHost;
        private String remoteAddr;
        private List<Locale> locales;
        private ImmutableCollection<String> securityZones = ImmutableSet.of();
        private NativeDevice device;

        @Nonnull
        public Builder withContext(PerspectiveContext context) {
            this.context = context;
            return this;
        }

        @Nonnull
        public Builder withSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        @Nonnull
        public Builder withScope(SessionScope scope) {
            this.scope = scope;
            return this;
        }

        @Nonnull
        public Builder withRemoteHost(String remoteHost) {
            this.remoteHost = remoteHost;
            return this;
        }

        @Nonnull
        public Builder withRemoteAddress(String remoteAddr) {
            this.remoteAddr = remoteAddr;
            return this;
        }

        @Nonnull
        public Builder withLocales(List<Locale> locales) {
            // Copies the list so later changes by the caller are not seen; a null argument throws
            // NullPointerException here.
            this.locales = new ArrayList<>(locales);
            return this;
        }

        @Nonnull
        public Builder withSecurityZones(@Nonnull ImmutableCollection<String> securityZones) {
            this.securityZones = securityZones;
            return this;
        }

        @Nonnull
        public Builder withDevice(@Nullable NativeDevice device) {
            this.device = device;
            return this;
        }

        private Builder() {
        }

        /**
         * Each call builds a new collection with its own random uuid and, for Client scope, a new
         * system-tag subscription.
         */
        public @Nonnull PerspectiveSessionCollection create() {
            return new PerspectiveSessionCollection(
                    context,
                    sessionId,
                    scope,
                    remoteHost,
                    remoteAddr,
                    locales,
                    securityZones,
                    device);
        }
    }

    @Nonnull
    public ImmutableCollection<String> getSecurityZones() {
        return securityZones;
    }

    public BigInteger getTotalBytesSent() {
        return totalBytesSent;
    }

    /**
     * Adds the latest report to the total; for example, a total of 10 plus a report of 5 gives 15.
     */
    private void updateTotalBytesSent(Long recentBytesSent) {
        if (totalBytesSent == null) {
            totalBytesSent = new BigInteger(recentBytesSent.toString());
        } else {
            totalBytesSent = totalBytesSent.add(BigInteger.valueOf(recentBytesSent));
        }
    }

    public Long getRecentBytesSent() {
        return recentBytesSent;
    }

    /**
     * Every call adds to the total, so reporting the same bytes twice counts them twice. For
     * example, calls with 100 and then 50 leave a recent value of 50 and a total of 150.
     */
    public void setRecentBytesSent(Long recentBytesSent) {
        this.recentBytesSent = recentBytesSent;
        updateTotalBytesSent(recentBytesSent);
    }
}
