/*
 * Keeps the server-side state of one client page inside a session: the view models the client has
 * started on it, a small page property tree, and the message channel to the browser tab. Incoming
 * messages go through receive to the Handlers dispatcher, which maps each protocol name to a
 * handler; most handlers push their work onto the session's execution queue, so view and property
 * changes run in queue order. Property changes from the page, the session and components all go to
 * one PropertySyncManager built on this page. Views may load asynchronously, and findView lets a
 * handler wait for a view that is still loading. Shutdown must run on the session queue; it closes
 * the channel, drops the event subscriptions, cancels the page timeout and shuts down every view.
 */
package com.garvozo.perspective.gateway.model;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.auth.FramingOption;
import com.garvozo.perspective.common.config.KeyEvent;
import com.garvozo.perspective.common.config.PerspectiveProjectProps;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.AuthChallengeRequest;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.LoggingContext;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.api.View;
import com.garvozo.perspective.gateway.api.ViewInstanceId;
import com.garvozo.perspective.gateway.api.WebAuthDiagnostics;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.binding.PerspectiveTagReferenceLocation;
import com.garvozo.perspective.gateway.config.ProjectConfig;
import com.garvozo.perspective.gateway.event.QueueDrivenEventManager;
import com.garvozo.perspective.gateway.event.UserScopeMessageEvent;
import com.garvozo.perspective.gateway.messages.ContextMenuMethod;
import com.garvozo.perspective.gateway.messages.ContextMenuMsg;
import com.garvozo.perspective.gateway.messages.EventFiredMsg;
import com.garvozo.perspective.gateway.messages.KeyEventMsg;
import com.garvozo.perspective.gateway.messages.PropertySyncMsg;
import com.garvozo.perspective.gateway.messages.lifecycle.ClientStartMsg;
import com.garvozo.perspective.gateway.messages.lifecycle.ProjectUpdateReadyMsg;
import com.garvozo.perspective.gateway.messages.lifecycle.ReSyncViewsMsg;
import com.garvozo.perspective.gateway.messages.lifecycle.ViewStartMsg;
import com.garvozo.perspective.gateway.messages.lifecycle.ViewStopMsg;
import com.garvozo.perspective.gateway.messages.lifecycle.WriteSpecialMsg;
import com.garvozo.perspective.gateway.property.ContextualPropertyChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.property.StaticPermissionModel;
import com.garvozo.perspective.gateway.script.SessionScriptRunner;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.session.LicensePermit;
import com.garvozo.perspective.gateway.session.MessageProtocolDispatcher;
import com.garvozo.perspective.gateway.session.PerspectivePageInfo;
import com.garvozo.perspective.gateway.session.PerspectiveSessionCollection;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyObject;

/**
 * Acts both as the Page seen by scripts and other callers and as the owner of views, property sync
 * and the socket channel for one page id.
 */
public class PageModel extends AbstractLifecycle implements Page {

    /**
     * Per-thread page slot. Within this class it is only read, by operateOnPage, as a fallback
     * when the session lookup finds no page.
     */
    public static final ThreadLocal<PageModel> PAGE = new ThreadLocal<>();

    public final InternalSession session;
    public final Gson gson;
    public final LoggerEx log;

    protected final String id;
    protected final long created;

    /**
     * Maps view instance ids, built from a view resource path and a mount path, to live view
     * models. The map is a synchronized HashMap, so every iteration or stream below holds the
     * map's own monitor; single get, put and remove calls do not need it.
     */
    protected final Map<ViewInstanceId, ViewModel> views;
    protected final PropertySyncManager syncManager;
    /**
     * Kept atomic so that notifyDisconnected can clear the reference only if it still points at
     * the channel that disconnected.
     */
    protected final AtomicReference<MessageChannel> channel = new AtomicReference<>();
    protected final Handlers handlers;
    /**
     * Maps a view resource path to a future config, where an empty Optional means the project has
     * no such view. startView and nothing else uses it.
     */
    protected final Function<String, CompletableFuture<Optional<ViewConfig>>> viewConfigLoader;
    protected final PropertyTree props;

    /**
     * Both are -1 until the first keepalive comes back. They are volatile because
     * onKeepaliveReceived writes them and getPageInfo reads them, possibly from another thread.
     * lastKeepalive holds the nanoTime stamp that was echoed, not a wall-clock time.
     */
    protected volatile long lastKeepalive = -1;
    protected volatile long roundtrip = -1;
    /**
     * Counts notifyConnected calls. A value above zero before the increment marks a reconnect.
     */
    private final AtomicLong connectCount = new AtomicLong();

    private final EventManager eventManager;
    /**
     * Set when a project update could not be delivered. onResyncViews checks it and resends the
     * update instead of reconciling views.
     */
    private boolean missedProjectUpdate = false;
    private final SessionEventListener sessionEventListener = new SessionEventListener();
    private EventManager.Subscription webAuthStatusChangeSubscription;
    private EventManager.Subscription licensePermitChangeSubscription;
    /**
     * Holds the scheduled task that is pending, if any. setPageTimeout cancels it before replacing
     * it, and passing null clears it.
     */
    private ScheduledFuture<?> pageTimeout;

    public PageModel(
        @NonNull InternalSession session,
        @NonNull Gson gson,
        @NonNull LoggerEx log,
        @NonNull String pageId
    ) {
        // The map is created first because the sync manager and handlers built below take this
        // page before the constructor has finished. Both factory methods are overridable and run
        // inside this constructor, so overrides must not rely on subclass fields, which are not
        // yet set at that point.
        this.views = Collections.synchronizedMap(new HashMap<>());
        this.id = pageId;
        this.created = System.currentTimeMillis();

        this.session = session;
        this.gson = gson;
        this.log = log;

        handlers = createHandlers(gson, log);
        syncManager = new PropertySyncManager(this);
        viewConfigLoader = createViewConfigLoader();

        // Page events are delivered on the session queue. A handler that throws is logged with the
        // event's simple class name, and the error goes no further.
        this.eventManager = new QueueDrivenEventManager(
            session.queue(),
            (throwable, event) -> log.errorf(
                "Uncaught error delivering page event '%s'.",
                event.getClass().getSimpleName(),
                throwable));

        // Builds the starting page props: pageId, an empty path and primaryView, appBarVisible
        // false, and a dimensions object with viewport, screen and primaryView sizes of 0x0. Only
        // primaryView also has scrollLeft and scrollTop set to 0.
        JsonObject initialProps = new JsonObject();
        initialProps.addProperty("pageId", pageId);
        initialProps.addProperty("path", "");
        initialProps.addProperty("primaryView", "");
        initialProps.addProperty("appBarVisible", false);

        JsonObject dimensionProps = new JsonObject();
        dimensionProps.addProperty("enabled", true);

        JsonObject viewportProps = new JsonObject();
        viewportProps.addProperty("width", 0);
        viewportProps.addProperty("height", 0);
        dimensionProps.add("viewport", viewportProps);

        // Uses deep copies so that screen and primaryView are separate objects. Without them, the
        // scroll fields added below would also show up under viewport.
        JsonObject screenProps = viewportProps.deepCopy();
        dimensionProps.add("screen", screenProps);

        JsonObject primaryViewProps = viewportProps.deepCopy();
        primaryViewProps.addProperty("scrollLeft", 0);
        primaryViewProps.addProperty("scrollTop", 0);
        dimensionProps.add("primaryView", primaryViewProps);

        initialProps.add("dimensions", dimensionProps);

        // The tree shares the session queue, and pageId is registered as a system path in its
        // static permission model.
        this.props = new PropertyTree(initialProps,
            session.queue(), new StaticPermissionModel().setSystem("pageId"));
        // Every change anywhere in the page tree goes to onPagePropertyChange and then on to the
        // sync manager.
        props.subscribeAll(this::onPagePropertyChange);

        // The lifecycle startup runs last, after every field is assigned; the onStartup override
        // below subscribes to session events.
        startup();
    }

    @Override
    public @Nullable Page getPage() {
        return this;
    }

    @Override
    public @Nullable View getView() {
        return null;
    }

    @Override
    public @NonNull String getName() {
        return "page";
    }

    @Override
    public @NonNull InternalSession getSession() {
        return session;
    }

    @Override
    public @NonNull PropertyReference createPropertyReference(
        String referencePath,
        Consumer<PropertyTreeChangeEvent> subscriber,
        Set<Origin> acceptableOrigins
    ) {
        return new PropertyReference(this, referencePath, subscriber, acceptableOrigins);
    }

    @Override
    public @Nullable PropertyTree getPropertyTreeOf(@Nullable PropertyType propertyType) {
        // A page has only a props tree. Any other property type, and null, gives null.
        return propertyType == PropertyType.props ? props : null;
    }

    /**
     * Builds a Guava EventBus whose exception handler logs the error with the throwable and then
     * swallows it.
     */
    private @NonNull EventBus createEventBus() {
        return new EventBus((throwable, ctx) -> log.error("Uncaught error in page event bus.", throwable));
    }

    @Override
    public EventManager getPageEventManager() {
        return eventManager;
    }

    /**
     * Returns the lookup the constructor stores in viewConfigLoader. By default this defers to the
     * session's view config search.
     */
    protected Function<String, CompletableFuture<Optional<ViewConfig>>> createViewConfigLoader() {
        return session::findViewConfig;
    }

    /**
     * Overridable factory for the message dispatcher. It is called from the constructor, before
     * the sync manager exists.
     */
    protected Handlers createHandlers(Gson gson, LoggerEx log) {
        return new Handlers(gson, log);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getCreated() {
        return created;
    }

    /**
     * Copies the values while holding the lock, so callers can iterate the list freely. Later
     * changes to the page's views do not show in the returned list.
     */
    @Override
    public List<ViewModel> getViews() {
        synchronized (views) {
            return new ArrayList<>(views.values());
        }
    }

    /**
     * Takes no lock because a single size call on a synchronized map already holds the monitor.
     */
    public int getViewCount() {
        return views.size();
    }

    /**
     * Sums the per-view component counts while holding the map lock, because streaming over a
     * synchronized map is not guarded otherwise. getBindingCount below works the same way.
     */
    public int getComponentCount() {
        synchronized (views) {
            return views.values()
                .stream().mapToInt(ViewModel::getComponentCount)
                .sum();
        }
    }

    public int getBindingCount() {
        synchronized (views) {
            return views.values()
                .stream().mapToInt(ViewModel::getBindingCount)
                .sum();
        }
    }

    @Override
    public LoggerEx getLogger() {
        return log;
    }

    @Override
    public @Nullable LoggingContext getMdcParent() {
        return session;
    }

    /**
     * The page adds no logging context of its own; getMdcParent names the session as the parent
     * context.
     */
    @Override
    public void mdcSetup() {}

    @Override
    public void mdcTeardown() {}

    /**
     * Called when the project has been updated while sessions exist with this particular page.
     */
    public void notifyProjectUpdated() {
        // Always sends update-project with an empty object, whatever the project's update mode is.
        // A failed send is recorded in missedProjectUpdate.
        sendProjectUpdate("update-project", "{}");
    }

    /**
     * Chooses the message from the project's update mode. In Notify mode the client gets
     * project-update-ready with who modified the project and when, the update message and the
     * timeout, and a blank modifier becomes "n/a". Any other mode sends update-project with an
     * empty object.
     */
    private void notifyOfMissedProjectUpdate() {
        ProjectConfig projectConfig = session.getProject().projectConfig;

        if (projectConfig.props.updateMode == PerspectiveProjectProps.UpdateMode.Notify) {
            ProjectUpdateReadyMsg message = new ProjectUpdateReadyMsg();
            message.lastModifiedBy = StringUtils.defaultIfBlank(projectConfig.lastModifiedBy, "n/a");
            message.lastModified = projectConfig.lastModified;
            message.updateMessage = projectConfig.props.updateMessage;
            message.updateTimeout = projectConfig.props.updateTimeout;

            sendProjectUpdate("project-update-ready",
                session.getSessionCollection().getGson().toJson(message));
        } else {
            sendProjectUpdate("update-project", "{}");
        }
    }

    /**
     * Any exception from send sets missedProjectUpdate so a later re-sync can deliver the update
     * again. A send that returns normally clears the flag. Failures are logged only at debug
     * level.
     */
    private void sendProjectUpdate(String protocol, String payload) {
        try {
            send(protocol, payload);
            missedProjectUpdate = false;
        } catch (Exception ex) {
            missedProjectUpdate = true;
            log.debugf("Unable to send '%s' message to page '%s'", protocol, getId(), ex);
        }
    }

    public void send(String protocol, JsonElement payload) throws MessageChannelException {
        send(protocol, payload.toString());
    }

    /**
     * Has four outcomes. With an open channel it counts the message in session stats and sends it.
     * With a closed channel it throws. With no channel it throws for every protocol except
     * project-update-ready, which instead sets missedProjectUpdate and returns normally.
     */
    @Override
    public void send(String protocol, String payload) throws MessageChannelException {
        final MessageChannel messageChannel = channel.get();
        final boolean channelExists = messageChannel != null;
        final boolean channelIsOpen = channelExists && messageChannel.isOpen();
        if (channelExists && channelIsOpen) {
            getSession().getSessionStats().getMessagesSent().mark();
            messageChannel.send(protocol, payload);
        } else if (channelExists) {
            log.debugf("Tried to send message protocol '%s' while message channel is not open.", protocol);
            throw new MessageChannelException("Channel is not open.");
        } else if (!"project-update-ready".equals(protocol)) {
            log.debugf("Tried to send message protocol '%s' while message channel is not set.", protocol);
            throw new MessageChannelException("Channel is not set.");
        } else {
            // We are sending a project update ready message but the channel has not been set yet. In this case we
            // flag that we missed a project-update-ready message and send it when the client re-synchronizes
            log.debugf("Tried to update project for disconnected page. marking the missed update");
            missedProjectUpdate = true;
        }
    }

    /**
     * An unknown protocol is logged as an error and the payload is left unread.
     */
    public void receive(MessageChannel channel, String protocol, Reader payload) {
        if (handlers.handles(protocol)) {
            handlers.receive(channel, protocol, payload);
        } else {
            log.errorf("Received unknown message type \"%s\"", protocol);
        }
    }

    @Override
    public boolean isConnected() {
        MessageChannel messageChannel = channel.get();
        return messageChannel != null && messageChannel.isOpen();
    }

    /**
     * Throws IllegalArgumentException when the channel belongs to another page id. The new channel
     * is stored even when it is not open; in that case any pending page timeout stays armed.
     * Example: the first connect reads count 0 and records nothing, while the second reads 1 and
     * reports a reconnect to the session stats.
     */
    public void notifyConnected(MessageChannel newMessageChannel) {
        Validate.isTrue(Objects.equals(id, newMessageChannel.getPageId()),
            "Connected to a channel from a different tab.");

        if (newMessageChannel.isOpen()) {
            // The page is connected again, so cancel any pending page timeout
            setPageTimeout(null);
        } else {
            log.debugf("Channel is not open. Page timeout will not be cancelled. pageId=%s",
                newMessageChannel.getPageId());
        }

        channel.set(newMessageChannel);
        log.debugf("Socket connected to session. pageId=%s", newMessageChannel.getPageId());

        long count = connectCount.getAndIncrement();
        if (count > 0) {
            session.getSessionStats().notifyReconnected();
        }
    }

    /**
     * The compare-and-set matters when connections overlap. If channel A was already replaced by B
     * and A's disconnect arrives late, the swap fails, B stays in place and the sync manager keeps
     * running. Only a match shuts the sync manager down, with false, unlike the true passed during
     * page shutdown.
     */
    public void notifyDisconnected(MessageChannel oldChannel) {
        // Clear the channel - we've disconnected
        boolean channelMatch = channel.compareAndSet(oldChannel, null);

        if (channelMatch) {
            log.info("WebSocket disconnected from session.");
            syncManager.shutdown(false);
        }
    }

    /**
     * Cancels the previous task with cancel(false), so a timeout that is already running is not
     * interrupted. Passing null just cancels it.
     */
    public void setPageTimeout(ScheduledFuture<?> pageTimeout) {
        if (this.pageTimeout != null) {
            this.pageTimeout.cancel(false);
        }
        this.pageTimeout = pageTimeout;
    }

    /**
     * Each of these three listeners counts the change in session stats and then passes it to the
     * matching sync manager entry point. Page-tree changes are always reported as
     * PropertyType.props.
     */
    void onComponentPropertyChange(ContextualPropertyChangeEvent event) {
        getSession().getSessionStats().notifyPropertyChanged();
        syncManager.onComponentPropertyChange(event);
    }

    public void onSessionPropertyChange(PropertyType propertyType, PropertyTreeChangeEvent changeEvent) {
        getSession().getSessionStats().notifyPropertyChanged();
        syncManager.onSessionPropertyChange(propertyType, changeEvent);
    }

    private void onPagePropertyChange(PropertyTreeChangeEvent changeEvent) {
        getSession().getSessionStats().notifyPropertyChanged();
        syncManager.onPagePropertyChange(PropertyType.props, changeEvent);
    }

    /**
     * Builds the full state of each view, while briefReport below builds only the page id plus the
     * summary info of each view.
     */
    public JsonObject report() {
        JsonArray viewStates = new JsonArray();

        synchronized (views) {
            views.values().stream()
                .map(ViewModel::getViewState)
                .forEach(viewStates::add);
        }

        JsonObject root = new JsonObject();
        root.add("views", viewStates);
        return root;
    }

    public JsonObject briefReport() {
        JsonObject object = new JsonObject();
        object.addProperty("pageId", id);

        JsonArray viewStates = new JsonArray();
        synchronized (views) {
            views.values().stream()
                .map(ViewModel::getViewInfo)
                .forEach(viewStates::add);
        }

        object.add("viewInstances", viewStates);
        return object;
    }

    /**
     * Builds the info through the session queue so that the view, component and binding counts are
     * read in queue order, and get() blocks until that is done. If queuing or waiting fails, the
     * counts are -1 and the other fields are still filled.
     */
    public PerspectivePageInfo getPageInfo() {
        try {
            return (PerspectivePageInfo) session.queue().runOrSubmit(
                    (FragileSupplier) () ->
                        new PerspectivePageInfo(id, created, lastKeepalive, roundtrip, connectCount.get(),
                            getViewCount(), getComponentCount(), getBindingCount())
            ).get();
        } catch (Exception ex) {
            log.warn("Unable to get page info on queue.", ex);
            return new PerspectivePageInfo(id, created, lastKeepalive, roundtrip, connectCount.get(), -1, -1, -1);
        }
    }

    /**
     * Sends this JVM's nanoTime as ts. onKeepaliveReceived subtracts the timestamp it gets from
     * the current nanoTime, so that value must come from the same clock. A failed send is only
     * logged.
     */
    public void sendKeepalive() {
        if (isConnected()) {
            JsonObject payload = new JsonObject();
            payload.addProperty("ts", System.nanoTime());

            try {
                send("keepalive", payload);
            } catch (Exception e) {
                log.warn("Unable to send keepalive.", e);
            }
        } else {
            log.debug("Skipping keepalive message, channel not connected.");
        }
    }

    /**
     * remainingTime is the idle allowance minus the time since the server last saw activity.
     * Example: with idleTime 300000 and activity 120000 ms ago it is 180000, and it goes negative
     * once the allowance has passed.
     */
    public void sendGatewayLastActiveTime(long timestamp, long idleTime, long lastActiveServerTimestamp) {
        if (isConnected()) {
            JsonObject payload = new JsonObject();
            payload.addProperty("lastActive", timestamp);

            // Calculate the remaining time
            payload.addProperty("remainingTime",
                    idleTime - (System.currentTimeMillis() - lastActiveServerTimestamp));

            try {
                send("gateway-last-active", payload);
            } catch (Exception e) {
                log.warn("Unable to send gateway-last-active.", e);
            }
        } else {
            log.debug("Skipping gateway-last-active message, channel not connected.");
        }
    }

    /**
     * Example: ts 1_000_000_000 arriving back at 1_050_000_000 gives a 50_000_000 ns roundtrip,
     * logged as 50 ms. Both fields are updated inside the page's logging context.
     */
    public void onKeepaliveReceived(long timestamp) {
        mdc(() -> {
            long duration = System.nanoTime() - timestamp;
            log.debugf("Keepalive. page=%s, roundtrip=%s\n", id, TimeUnit.NANOSECONDS.toMillis(duration));
            lastKeepalive = timestamp;
            roundtrip = duration;
        });
    }

    /**
     * Sends one view-access-denied message whose payload is a JSON array of view id strings. An
     * empty collection sends nothing, and a send failure is logged at debug level.
     */
    private void notifyViewAccessDenied(@NonNull ImmutableCollection<ViewInstanceId> viewInstanceIds) {
        if (viewInstanceIds.isEmpty()) {
            return;
        }

        try {
            send("view-access-denied",
                viewInstanceIds.stream()
                    .map(ViewInstanceId::toString)
                    .collect(
                        JsonArray::new,
                        JsonArray::add,
                        JsonArray::addAll
                    )
            );
        } catch (Exception e) {
            log.debugf("Unable to send 'view-access-denied' message for view instance ids '%s'",
                    viewInstanceIds, e);
        }
    }

    /**
     * A view config without permissions falls back to PermissionsConfig.DEFAULT, which is checked
     * against the session's current security levels. The diagnostic JSON is built only when a view
     * is denied and debug logging is on.
     */
    protected boolean isViewAuthorized(@NonNull ViewInstanceId viewInstanceId, @NonNull ViewConfig viewConfig) {
        final PermissionsConfig permissions = viewConfig
                .getPermissions()
                .orElse(PermissionsConfig.DEFAULT);
        final WebAuthStatus webAuthStatus = session.getWebAuthStatus();
        final ImmutableCollection<SecurityLevelConfig> currentSecurityLevels = webAuthStatus.getSecurityLevels();
        final boolean isAuthorized = permissions.isAuthorized(currentSecurityLevels);
        if (!isAuthorized && log.isDebugEnabled()) {
            final WebAuthDiagnostics webAuthDiagnostics = new WebAuthDiagnostics(permissions, webAuthStatus);
            final String diagnosticInfo = gson.toJson(webAuthDiagnostics, WebAuthDiagnostics.class);
            log.debugf("Access to view %s is denied. Diagnostic information: %s", viewInstanceId, diagnosticInfo);
        }
        return isAuthorized;
    }

    /**
     * These three callbacks are used by operateOnView, operateOnPage and operateOnSession once
     * each has resolved its target.
     */
    @FunctionalInterface
    protected interface ViewOperator {
        void operate(ViewModel view);
    }

    @FunctionalInterface
    protected interface PageOperator {
        void operate(PageModel page);
    }

    @FunctionalInterface
    protected interface SessionOperator {
        void operate(InternalSession session);
    }

    /**
     * Binds each protocol name to a handler and the message class its payload is parsed into.
     * waitingForViewsToLoad lists, per view id being loaded by startView, the callbacks that
     * findView has queued up. startView creates each list and removes it when loading ends.
     */
    protected class Handlers extends MessageProtocolDispatcher {
        final Map<ViewInstanceId, List<Consumer<ViewModel>>> waitingForViewsToLoad = new ConcurrentHashMap<>();

        protected Handlers(Gson gson, LoggerEx log) {
            super(gson, log);

            register("client-start", this::onClientStarted, ClientStartMsg.class);
            register("re-sync-views", this::onResyncViews, ReSyncViewsMsg.class);
            register("view-start", (msgChannel, msg) -> onViewStart(msg), ViewStartMsg.class);
            register("view-restart", (msgChannel, msg) -> onViewRestart(msg), ViewStartMsg.class);
            register("view-stop", (msgChannel, msg) -> onViewStop(msg), ViewStopMsg.class);
            register("sync", (msgChannel, msg) -> onPropSync(msg), PropertySyncMsg.class);
            register("write-special", this::onWriteSpecial, WriteSpecialMsg.class);
            register("key-event", this::onKeyEvent, KeyEventMsg.class);
            register("send-message", this::onContextMenuMessage, ContextMenuMsg.class);
            register("call-method", this::onContextMenuMethod, ContextMenuMethod.class);
        }

        /**
         * Messages that arrive after the page stopped running are logged and dropped without being
         * parsed.
         */
        @Override
        public void receive(MessageChannel channel, String protocol, Reader payload) {
            if (PageModel.this.isRunning()) {
                super.receive(channel, protocol, payload);
            } else {
                log.warnf("Received message after page shutdown. protcol='%s'", protocol);
            }
        }

        /**
         * Handles the client's startup. On the queue it writes the path, starts the page startup
         * script, replies with session and page props, arms abandoned-view timeouts and finally
         * starts the sync manager. The running and channel-open check inside the job matters
         * because the page can close between the submit and the run.
         */
        void onClientStarted(MessageChannel channel, ClientStartMsg message) {
            if (session.scope() == SessionScope.Client) {
                log.tracef("Client Starting. Project='%s'.", session.getProjectName());
            }

            session.queue().submit(() -> {
                //
                // 	Closing the page before shutting down the session
                // 	can cause the startup queue job to run after shutdown
                //
                if (!PageModel.this.isRunning() || !channel.isOpen()) {
                    log.debugf("Page is not running or is disconnected. Client will not start. pageId=%s",
                        PageModel.this.getId());
                    return;
                }

                // A null path leaves the page path unchanged, which is the empty string the
                // constructor set.
                if (message.path != null) {
                    // Write path via queue
                    props.write("path", new JsonPrimitive(message.path), Origin.Session, this);
                }

                // The script runs on the context's executor rather than on the session queue, so
                // the client-start reply below does not wait for it.
                SessionScriptRunner pageStartupScriptRunner = getPageStartupScriptRunner();
                if (pageStartupScriptRunner != null) {
                    session.getPerspectiveContext()
                        .getExecutorService()
                        .submit(pageStartupScriptRunner);
                }

                // The reply carries sessionProps and sessionCustom only when those trees exist,
                // and it always carries pageProps and the page's creation time.
                JsonObject returnMsg = new JsonObject();

                PropertyTree sessionProps = session.getPropertyTreeOf(PropertyType.props);
                PropertyTree sessionCustom = session.getPropertyTreeOf(PropertyType.custom);

                if (sessionProps != null) {
                    returnMsg.add("sessionProps", sessionProps.toJson());
                }

                if (sessionCustom != null) {
                    returnMsg.add("sessionCustom", sessionCustom.toJson());
                }
                returnMsg.add("pageProps", props.toJson());
                returnMsg.addProperty("created", created);

                trySend(channel, "client-start", returnMsg);

                //
                // Schedule removal of every view that has no abandoned-view timeout yet, in case the client
                // doesn't pick it up again.
                //
                synchronized (views) {
                    // Every view that has no abandoned-view timeout yet gets one, so after 15
                    // seconds removeAbandonedView drops it if it is still running. Views that
                    // already have a timeout keep it unchanged.
                    ScheduledExecutorService scheduler = session.getPerspectiveContext()
                            .getScheduler();

                    views.values().stream()
                        .filter(viewModel -> !viewModel.hasAbandonedViewTimeout())
                        .forEach(viewModel -> viewModel.setAbandonedViewTimeout(
                            scheduler.schedule(() -> {removeAbandonedView(viewModel);}, 15, TimeUnit.SECONDS)
                        ));
                }

                syncManager.startup();
            });
        }

        /**
         * Prefers the project's page startup singleton resource. Without one, it falls back to the
         * script in the project's system events, which is treated as enabled. Returns null when
         * the chosen script is blank or disabled. The runner's tag reference location uses the
         * root path of whichever source was chosen.
         */
        private @Nullable SessionScriptRunner getPageStartupScriptRunner() {
            ResourcePath resourcePath;
            SystemEventsConfig.PageStartupScript pageStartupScript;

            Optional<Resource> resource = session.getPerspectiveContext().getGatewayContext().getProjectManager()
                .find(session.getProjectName(), 1)
                .flatMap(rc -> rc.getSingletonResource(SystemEventsConfig.PageStartupScript.RESOURCE_TYPE));

            if (resource.isPresent()) {
                pageStartupScript = SystemEventsConfig.PageStartupScript.ofResource(resource.get());
                resourcePath = SystemEventsConfig.PageStartupScript.RESOURCE_TYPE.rootPath();
            } else {
                pageStartupScript = new SystemEventsConfig.PageStartupScript(
                    session.getProject().systemEvents.getPageStartupScript(), true);
                resourcePath = SystemEventsConfig.RESOURCE_TYPE.rootPath();
            }

            if (StringUtils.isNotBlank(pageStartupScript.script()) && pageStartupScript.enabled()) {
                return new SessionScriptRunner(
                        PageModel.this,
                        "onPageStartup(page)",
                        pageStartupScript.script(),
                        Py.java2py(PageModel.this)
                ) {
                    @Override
                    protected PerspectiveTagReferenceLocation getTagReferencePath() {
                        return PerspectiveTagReferenceLocation.systemEvent(
                            getComponent(),
                            resourcePath,
                            "onPageStartup",
                            null
                        );
                    }
                };
            }

            return null;
        }

        /**
         * The removal is queued so that it is ordered with re-sync-views handling. The view model
         * is removed by its id only if it is still running, and whatever model the map held under
         * that id is shut down.
         */
        private void removeAbandonedView(ViewModel viewModel) {
            //Adding this to the session queue in case we accidentally get `re-sync-views` during this time.
            PageModel.this.session.queue().submit(() -> {
                PageModel.this.log.debugf("Removing abandoned view model %s", viewModel.id);
                if (viewModel.isRunning()) {
                    Optional.ofNullable(views.remove(viewModel.id))
                            .ifPresent(AbstractLifecycle::shutdown);
                }
            });
        }

        /**
         * Only paths in the whitelist are written, and they go into the session props with
         * Origin.Session on the queue. The JSON is parsed before queuing, so malformed JSON throws
         * in the handler. A rejected path is cut to 100 characters in the log.
         */
        void onWriteSpecial(MessageChannel channel, WriteSpecialMsg message) {
            if (WriteSpecialMsg.PATH_WHITELIST.contains(message.path)) {
                JsonElement value = JsonParser.parseString(message.valueJson);
                session.queue().submit(() -> {
                    PropertyTree sessionProps = PageModel.this.getSession().getPropertyTreeOf(PropertyType.props);
                    if (sessionProps != null) {
                        sessionProps.write(message.path, value, Origin.Session, this);
                    }
                });
            } else {
                log.warn("Received write for unsupported path: " + StringUtils.abbreviate(message.path, 100));
            }
        }

        /**
         * Finds the script for a named key event. First it looks for an enabled key-event resource
         * whose name matches exactly, and failing that for the first enabled legacy key-event
         * entry whose key string matches. A blank or missing script does nothing. Otherwise the
         * queue hands a runner to the executor, so the script starts after earlier queued work.
         */
        void onKeyEvent(MessageChannel channel, KeyEventMsg keyEventMessage) {
            String keyEventName = keyEventMessage.name;

            ResourcePath resourcePath;
            String keyEventScript;

            Optional<Resource> resource = session.getGatewayContext().getProjectManager()
                .find(session.getProjectName(), 1)
                .flatMap(rc -> rc.getResourcesOfType(SystemEventsConfig.KeyEventScript.RESOURCE_TYPE)
                    .stream()
                    .filter(keyEvent -> keyEvent.getResourceName().equals(keyEventName))
                    .filter(ResourceUtil::isEnabled)
                    .findFirst());


            if (resource.isPresent()) {
                Resource foundResource = resource.get();
                resourcePath = foundResource.getResourcePath();
                keyEventScript = SystemEventsConfig.KeyEventScript.ofResource(foundResource).script();
            } else {
                resourcePath = SystemEventsConfig.RESOURCE_TYPE.rootPath();
                Map<KeyEvent, String> keyEvents = session.getProject().systemEvents.getKeyEventHandlerScripts();
                keyEventScript = keyEvents
                    .entrySet()
                    .stream()
                    .filter(entry -> entry.getKey().toString().equals(keyEventName) && entry.getKey().getEnabled())
                    .findFirst()
                    .map(Map.Entry::getValue)
                    .orElse(null);
            }

            if (StringUtils.isNotBlank(keyEventScript)) {
                PageModel.this.log.debugf("Executing Key Event '%s'.", keyEventMessage.name);

                PageModel.this.session.queue().submit(() -> PageModel.this.session.getPerspectiveContext()
                    .getExecutorService()
                    .submit(new SessionScriptRunner(
                            PageModel.this,
                            "onKeyEvent(page, event)",
                            keyEventScript,
                            Py.java2py(PageModel.this),
                            Py.java2py(keyEventMessage)
                    ) {
                        @Override
                        protected PerspectiveTagReferenceLocation getTagReferencePath() {
                            // A runner built from the legacy system-events path reports its tag
                            // references under keyHandlers with the event name; a resource-based
                            // one reports them under onKeyEvent with no name.
                            boolean isLegacy = resourcePath.getResourceType()
                                .equals(SystemEventsConfig.RESOURCE_TYPE);

                            return PerspectiveTagReferenceLocation.systemEvent(
                                getComponent(),
                                resourcePath,
                                isLegacy ? "keyHandlers" : "onKeyEvent",
                                isLegacy ? keyEventName : null
                            );
                        }
                    }));
            }
        }

        /**
         * On the queue it resolves view, then component by index path, then the custom method by
         * name, logging and stopping at the first miss. findView lets this wait for a view that is
         * still loading. The script runs on the executor, with the component as the runner's
         * context.
         */
        private void onContextMenuMethod(MessageChannel channel, ContextMenuMethod cmm) {
            String methodName = cmm.name;

            session.queue().submit(() ->
                findView(new ViewInstanceId(cmm.viewResourcePath, cmm.viewMountPath)).thenAccept(maybeView -> {
                    if (maybeView.isEmpty()) {
                        log.warnf("View \"%s\" not found. \"%s\" could not be invoked.",
                            cmm.viewMountPath, methodName);
                        return;
                    }

                    Optional<ComponentModel> maybeComponent = maybeView
                        .flatMap(viewModel -> viewModel.findChildByIndexLocation(cmm.componentAddressPath))
                        .map(ComponentModel.class::cast);

                    if (maybeComponent.isEmpty()) {
                        log.warnf("Component \"%s\" not found. \"%s\" could not be invoked.",
                            cmm.componentAddressPath, methodName);
                        return;
                    }

                    final ComponentModel component = maybeComponent.get();

                    Optional<CustomMethodCollection.CustomMethod> maybeMethod = component.customMethods.get(cmm.name);

                    if (maybeMethod.isEmpty()) {
                        log.warnf("Custom method \"%s\" not found on \"%s\"", methodName, component.getQualifiedPath());
                        return;
                    }

                    CustomMethodCollection.CustomMethod customMethod = maybeMethod.get();

                    // Null keywords become an empty array. The component always goes first in the
                    // argument list. Example: two values give a three-slot array holding
                    // component, value0 and value1; null values give just the component.
                    final String[] keywords = ArrayUtils.nullToEmpty(cmm.keywords);
                    final PyObject[] pyArgs = new PyObject[ArrayUtils.getLength(cmm.values) + 1];
                    pyArgs[0] = Py.java2py(component);
                    if (cmm.values != null) {
                        for (int i = 0; i < cmm.values.length; i++) {
                            pyArgs[i + 1] = Py.java2py(cmm.values[i]);
                        }
                    }

                    PageModel.this.session.getPerspectiveContext()
                        .getExecutorService()
                        .submit(new SessionScriptRunner(
                                component,
                                customMethod.config.getSignature(),
                                customMethod.config.script,
                                pyArgs,
                                keywords
                        ));
                })
            );

        }

        /**
         * Wraps the payload as a user-scope message and posts it to the event manager of the scope
         * it names, on that target's queue. Only "session", "page" and "view" are handled; any
         * other scope does nothing.
         */
        @SuppressWarnings("UnusedVariable")
        private void onContextMenuMessage(MessageChannel channel, ContextMenuMsg contextMenuMsg) {
            String messageType = contextMenuMsg.type;
            String scope = contextMenuMsg.scope;
            PyObject payload = Py.java2py(contextMenuMsg.payload);

            final UserScopeMessageEvent message = new UserScopeMessageEvent(messageType, payload);

            if ("session".equals(scope)) {
                operateOnSession(session ->
                    session.queue().submit(() ->
                        session.getEventManager().post(message)
                    )
                );
            }

            if ("page".equals(scope)) {
                operateOnPage(page ->
                    page.session.queue().submit(() ->
                        page.getPageEventManager().post(message)
                    )
                );
            }

            if ("view".equals(scope)) {
                operateOnView(view -> {
                    view.getSession().queue().submit(() ->
                        view.getViewEventManager().post(message)
                    );
                });
            }

        }

        /**
         * Looks the session up by id in the session monitor and, if that finds nothing, takes the
         * thread's current session. It throws IllegalStateException when this page's own session
         * is not running.
         */
        protected void operateOnSession(SessionOperator operation) {
            InternalSession newSession = null;

            UUID sessionUuid = session.getSession().getSessionId();
            if (sessionUuid != null) {
                Optional<InternalSession> foundSession = PageModel.this.getSession().getPerspectiveContext()
                        .getSessionMonitor().findSession(sessionUuid);
                if (foundSession.isPresent()) {
                    newSession = foundSession.get();
                }
            }

            if (newSession == null) {
                final InternalSession threadSession = InternalSession.SESSION.get();
                if (threadSession != null) {
                    newSession = threadSession;
                }
            }

            if (!session.isRunning()) {
                throw new IllegalStateException("Session is not running.");
            }

            operation.operate(newSession);
        }

        /**
         * Since getPage returns this, pageId is this page's id. It looks the page up in the
         * session, falling back to the PAGE thread-local, and throws IllegalStateException if the
         * page found is not running. An empty id throws IllegalArgumentException.
         */
        protected void operateOnPage(PageOperator operation) {
            @SuppressWarnings("DataFlowIssue") String pageId = PageModel.this.getPage().getId();
            if (StringUtils.isNotEmpty(pageId)) {
                PageModel page = null;

                Optional<PageModel> foundPage = session.findPage(pageId);
                if (foundPage.isPresent()) {
                    page = foundPage.get();
                }

                if (page == null) {
                    final PageModel threadPage = PAGE.get();
                    if (threadPage != null) {
                        page = threadPage;
                    }
                }

                if (!page.isRunning()) {
                    throw new IllegalStateException("Page is not running.");
                }

                operation.operate(page);
            } else {
                throw new IllegalArgumentException("Page does not exist");
            }
        }

        /**
         * Works on the first entry of the getViews copy. Because the map is a HashMap, which view
         * comes first depends on hash order, not on start order.
         */
        protected void operateOnView(ViewOperator operation) {
            List<ViewModel> viewModels = PageModel.this.getViews();
            ViewModel view = viewModels.get(0).getView();

            if (!view.isRunning()) {
                throw new IllegalArgumentException("View is not running");
            }

            operation.operate(view);
        }

        /**
         * Brings the server's views in line with the list the client reports, on the queue. A
         * pending missed project update takes priority: the update is resent, sync restarts and
         * the view list is ignored. Otherwise sync restarts only after reconciliation.
         */
        void onResyncViews(MessageChannel channel, ReSyncViewsMsg message) {
            session.queue().submit(() -> {
                if (!PageModel.this.isRunning() || !channel.isOpen()) {
                    log.debugf("Page is not running or is disconnected. Client will not re-synchronize. pageId=%s",
                        PageModel.this.getId());
                } else {
                    log.infof("Client re-synchronizing.");

                    if (missedProjectUpdate) {
                        notifyOfMissedProjectUpdate();
                        syncManager.startup();
                        return;
                    }

                    // Example: the server holds A and B and the client reports B and C. A is shut
                    // down, B is restarted with its inputs, and C is started fresh.
                    Set<ViewInstanceId> runningOnClient = message.views.stream()
                        .map(ReSyncViewsMsg.RunningViewInfo::getId)
                        .collect(Collectors.toSet());

                    synchronized (views) {
                        // Sets.difference returns a live view over the key set, so it is copied
                        // before removal. Removing keys while iterating the live view would change
                        // the set being walked.
                        Set<ViewInstanceId> noLongerRunning =
                            Sets.difference(views.keySet(), runningOnClient).immutableCopy();

                        noLongerRunning.forEach(viewId -> views.remove(viewId).shutdown());

                        JsonObject viewStates = new JsonObject();
                        boolean isClientScope = session.scope() == SessionScope.Client;
                        message.views.forEach(
                            viewInfo -> {
                                    ViewModel viewModel = views.get(viewInfo.getId());
                                    if (viewModel != null) {
                                        viewModel.restart(viewInfo.inputs);
                                        // Only in client scope, a different birth date means the
                                        // client holds another incarnation of the view. Its full
                                        // state is added under the id string and the server birth
                                        // date is set to the client's.
                                        if (isClientScope && viewInfo.birthDate != viewModel.getBirthDate()) {
                                            viewStates.add(viewInfo.getId().toString(), viewModel.getViewState());
                                            viewModel.setBirthDate(viewInfo.birthDate);
                                        }
                                    } else {
                                        startView(viewInfo.resourcePath, viewInfo.mountPath,
                                            viewInfo.birthDate, viewInfo.inputs);
                                    }
                            }
                        );

                        // One client-prop-resync message carries every state collected above.
                        // Nothing is sent when no birth dates differed.
                        if (isClientScope && !viewStates.isEmpty()) {
                            trySend(channel, "client-prop-resync", viewStates);
                        }
                    }

                    syncManager.startup();
                }
            });
        }

        /**
         * Starting a view looks up its config asynchronously, so view-start handling returns
         * before the view exists.
         */
        void onViewStart(ViewStartMsg message) {
            startView(message.resourcePath, message.mountPath, message.birthDate, message.params);
        }

        /**
         * The empty waiting list is registered before the config lookup, so findView calls made
         * during loading queue their callbacks there. The completion step runs through
         * session.queue()::submit, so the view is built on the session queue. An old model with
         * the same id is shut down before the new one starts.
         */
        void startView(String resourcePath, String mountPath, long birthDate, JsonObject params) {
            ViewInstanceId viewId = new ViewInstanceId(resourcePath, mountPath);
            log.debugf("View '%s' starting...", viewId);

            waitingForViewsToLoad.put(viewId, new LinkedList<>());
            CompletableFuture<Optional<ViewConfig>> viewConfigFuture = viewConfigLoader.apply(resourcePath);

            viewConfigFuture.thenAcceptAsync(
                config -> mdc(() -> {
                    if (config.isPresent()) {
                        try {
                            ViewModel newModel;
                            ViewModel oldModel;

                            ViewConfig viewConfig = config.get();

                            // When the view is authorized, a new model replaces any old one. When
                            // it is denied, any existing model under that id is removed. In both
                            // cases the old model is shut down below.
                            boolean isViewAuthorized = isViewAuthorized(viewId, viewConfig);
                            if (isViewAuthorized) {
                                newModel = session.createViewModel(PageModel.this,
                                    viewId, viewConfig, params);
                                newModel.setBirthDate(birthDate);
                                oldModel = views.put(viewId, newModel);
                            } else {
                                newModel = null;
                                oldModel = views.remove(viewId);
                            }

                            if (oldModel != null) {
                                oldModel.shutdown();
                            }

                            if (newModel != null) {
                                newModel.startup();
                            }

                            // Waiting callbacks get the new model, or null when access was denied,
                            // which findView turns into an empty Optional.
                            List<Consumer<ViewModel>> callbacks = waitingForViewsToLoad.remove(viewId);
                            if (callbacks != null && !callbacks.isEmpty()) {
                                callbacks.forEach(c -> c.accept(newModel));
                            }

                            // The denial is sent to the client only after the map and callbacks
                            // are settled.
                            if (!isViewAuthorized) {
                                notifyViewAccessDenied(ImmutableSet.of(viewId));
                            }
                        } catch (Throwable ex) {
                            log.warnf("Unexpected error starting view \"%s\".", resourcePath, ex);
                        }
                    } else {
                        log.warnf("View \"%s\" started on client, but not found in loaded project!", resourcePath);
                    }

                    // The callback list is removed again on every path, including the unauthorized
                    // and error paths, so a later findView never waits on a view that finished
                    // loading or failed to load. Callbacks still waiting there receive null.
                    List<Consumer<ViewModel>> remaining = waitingForViewsToLoad.remove(viewId);
                    if (remaining != null) {
                        remaining.forEach(c -> c.accept(null));
                    }
                }),
                session.queue()::submit
            );

        }

        /**
         * Returns the running view at once when present. If the view is still loading, the future
         * completes when startView finishes, empty if it failed or was denied. Otherwise it
         * completes empty right away.
         */
        protected CompletableFuture<Optional<ViewModel>> findView(ViewInstanceId viewId) {
            ViewModel value = views.get(viewId);

            if (value != null) {
                return CompletableFuture.completedFuture(Optional.of(value));
            }

            List<Consumer<ViewModel>> pending = waitingForViewsToLoad.get(viewId);
            if (pending != null) {
                CompletableFuture<Optional<ViewModel>> future = new CompletableFuture<>();
                pending.add(m -> future.complete(Optional.ofNullable(m)));
                return future;
            }

            return CompletableFuture.completedFuture(Optional.empty());
        }

        /**
         * Restarts the existing model on the queue with the new params and does not reload the
         * config. An id missing from the map is only logged.
         */
        void onViewRestart(ViewStartMsg message) {
            ViewInstanceId viewId = message.instanceId();
            ViewModel view = views.get(viewId);

            if (view != null) {
                log.debugf("View '%s' re-starting...", viewId);
                session.queue().submit(mdcWrap(() -> view.restart(message.params)));
            } else {
                log.warnf("View '%s' restarted but missing from session.", viewId);
            }
        }

        /**
         * The view is removed from the map in the handler thread at once, so later lookups miss
         * it, and shut down later on the queue.
         */
        void onViewStop(ViewStopMsg message) {
            ViewInstanceId viewId = message.instanceId();
            log.debugf("View '%s' stopping...", viewId);
            ViewModel view = views.remove(viewId);

            if (view != null) {
                session.queue().submit(mdcWrap(view::shutdown));
            }
        }

        /**
         * Applies a client property sync on the queue in order: session trees, page trees, view
         * trees, then fired events. Each session and page key must be a PropertyType name, and
         * valueOf throws for any other key. Writes use Origin.Browser.
         */
        void onPropSync(PropertySyncMsg message) {
            ExecutionQueue queue = session.queue();
            queue.submit(mdcWrap(() -> {
                // Write all the session property messages
                JsonObject sessionPropsToSync = message.getSession();
                for (Map.Entry<String, JsonElement> sessionEntry : sessionPropsToSync.entrySet()) {
                    String path = sessionEntry.getKey();
                    PropertyType propertyType = PropertyType.valueOf(path);

                    PropertyTree propertyTree = session.getPropertyTreeOf(propertyType);
                    propertyTree.writeAll(sessionEntry.getValue().getAsJsonObject(), Origin.Browser, this);
                }

                // Write all the page property messages
                JsonObject pagePropsToSync = message.getPage();
                for (Map.Entry<String, JsonElement> pageEntry : pagePropsToSync.entrySet()) {
                    String path = pageEntry.getKey();
                    PropertyType propertyType = PropertyType.valueOf(path);

                    PropertyTree propertyTree = getPropertyTreeOf(propertyType);
                    propertyTree.writeAll(pageEntry.getValue().getAsJsonObject(), Origin.Browser, this);
                }

                // Write all the view property messages. This can take place asynchronously, so the view
                // entries update as they become available.
                JsonObject viewsToSync = message.getViews();

                List<CompletableFuture<Void>> propSyncTasks = new ArrayList<>();
                // View updates go through findView, so a view still loading gets its props once
                // startView finishes. Views already present are updated inside this job.
                for (Map.Entry<String, JsonElement> entry : viewsToSync.entrySet()) {
                    ViewInstanceId viewId = ViewInstanceId.fromString(entry.getKey());

                    CompletableFuture<Void> propSyncFinished = findView(viewId).thenAccept(
                        view -> {
                            if (view.isPresent()) {
                                view.get().onPropSync(entry.getValue().getAsJsonObject());
                            } else {
                                log.warnf("Received prop sync for missing view \"%s\"", viewId);
                            }
                        }
                    );

                    propSyncTasks.add(propSyncFinished);
                }

                // Events use a direct map lookup and do not wait, so an event for a view still
                // loading is logged as missing.
                List<EventFiredMsg> events = message.getEvents();
                if (events != null) {
                    events.forEach(this::onEventFired);
                }

                // The sync manager sees the message only after every view update is done, and this
                // final step runs back on the queue. With no view entries, allOf is already
                // complete.
                CompletableFuture.allOf(propSyncTasks.toArray(new CompletableFuture[0])).
                    thenAcceptAsync(
                        unused -> {
                            syncManager.onPropertySyncMessage(message);
                        },
                        queue::submit
                    );
            }));
        }


        /**
         * The event's view string is parsed into an instance id. A view that is not running on the
         * page is logged and the event dropped.
         */
        private void onEventFired(EventFiredMsg message) {
            ViewInstanceId viewId = ViewInstanceId.fromString(message.getView());

            ViewModel view = views.get(viewId);
            if (view != null) {
                view.onEventFired(message);
            } else {
                log.warnf("Received event for missing view \"%s\"", viewId);
            }
        }
    }

    /**
     * Audit records inherit the session's snapshot, and a "page" segment with this page id is
     * added to the qualified path.
     */
    @Override
    public AuditContext.@NonNull Builder getAuditSnapshot() {
        return Objects.requireNonNull(session).getAuditSnapshot()
            .extendPath(qualifiedPath -> qualifiedPath.extend("page", id));
    }

    /**
     * Receives the session events subscribed in onStartup and reports auth and license changes to
     * this page's client.
     */
    private class SessionEventListener {
        /**
         * Serializes with the context's shared Gson rather than the page's own. A failed send is
         * only logged at debug level.
         */
        private void notifyAuthChange() {
            WebAuthStatus webAuthStatus = session.getWebAuthStatus();
            Gson sharedGson = session.getPerspectiveContext().getSharedGson();
            String json = sharedGson.toJson(webAuthStatus, WebAuthStatus.class);
            try {
                send("auth-change", json);
            } catch (Exception e) {
                log.debug("Unable to send 'auth-change' message", e);
            }
        }

        /**
         * Must run on the session queue. Every auth change reaches the client first. Only a change
         * in security levels makes it recheck each view; each view that is now denied is removed
         * through the iterator, so the map can shrink during the loop, then shut down. All denied
         * ids are reported in one message.
         */
        private void onWebAuthStatusChangeInternal(Session.WebAuthStatusChangeEvent event) {
            session.queue().requireInQueue();
            notifyAuthChange();
            WebAuthStatus.Diff diff = event.getDiff();
            if (diff.areSecurityLevelsChanged()) {
                ImmutableSet.Builder<ViewInstanceId> deniedViewsBuilder = ImmutableSet.builder();
                synchronized (views) {
                    Iterator<Map.Entry<ViewInstanceId, ViewModel>> it = views.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<ViewInstanceId, ViewModel> entry = it.next();
                        ViewInstanceId viewInstanceId = entry.getKey();
                        ViewModel viewModel = entry.getValue();
                        if (!isViewAuthorized(viewInstanceId, viewModel.getConfig())) {
                            it.remove();
                            viewModel.shutdown();
                            deniedViewsBuilder.add(viewInstanceId);
                        }
                    }
                }
                notifyViewAccessDenied(deniedViewsBuilder.build());
            }
        }

        /**
         * Event delivery may happen off the queue, so the work is submitted there to satisfy the
         * requireInQueue check above.
         */
        private void onWebAuthStatusChange(Session.@NonNull WebAuthStatusChangeEvent event) {
            log.trace("Got web auth status change event from the session");
            session.queue().submit(() -> onWebAuthStatusChangeInternal(event));
        }

        /**
         * Pushes the license permit as JSON under the systemStore/license-info protocol. Send
         * failures are swallowed without logging.
         */
        @SuppressWarnings("unused")
        public void onLicensePermitChange(LicensePermit licensePermit) {
            log.trace("Got license permit change event from the session");
            try {
                send("systemStore/license-info", licensePermit.toJson().toString());
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Each module becomes an object with name, basic version string and state text, using an empty
     * status when the state is null. The array is sent as systemStore/modules-info.
     */
    public void updateModulesInfo(List<GatewayModule> modules) {
        JsonArray moduleInfos = new JsonArray();
        modules.forEach(module -> {
            ModuleInfo moduleInfo = module.getInfo();
            JsonObject info = new JsonObject();
            info.addProperty("name", moduleInfo.getName());
            info.addProperty("version", moduleInfo.getVersion().getBasicString());
            ModuleState state = module.getState();
            if (state != null) {
                info.addProperty("status", state.toString());
            } else {
                info.addProperty("status", "");
            }

            moduleInfos.add(info);
        });

        try {
            send("systemStore/modules-info", moduleInfos.toString());
        } catch (Exception ex) {
            log.info("Unable to gather info on modules installed.", ex);
        }
    }

    /**
     * Keeps both subscription handles so onShutdown can release them.
     */
    @Override
    protected void onStartup() {
        webAuthStatusChangeSubscription = session.getEventManager()
            .subscribe(Session.WebAuthStatusChangeEvent.class, sessionEventListener::onWebAuthStatusChange);
        licensePermitChangeSubscription = session.getEventManager()
            .subscribe(LicensePermit.class, sessionEventListener::onLicensePermitChange);
    }

    /**
     * Order: close the channel, release the subscriptions (null-tolerant), cancel the timeout and
     * stop the sync manager. The views are then copied and the map cleared under the lock, and the
     * copies are shut down after the lock is released.
     */
    @Override
    protected void onShutdown() {
        session.queue().requireInQueue();

        disconnect();

        Optional.ofNullable(webAuthStatusChangeSubscription).ifPresent(EventManager.Subscription::unsubscribe);
        Optional.ofNullable(licensePermitChangeSubscription).ifPresent(EventManager.Subscription::unsubscribe);

        setPageTimeout(null);

        syncManager.shutdown(true);

        Collection<ViewModel> viewsToShutdown;
        synchronized (views) {
            viewsToShutdown = new ArrayList<>(views.values());
            views.clear();
        }

        mdc(() -> viewsToShutdown.forEach(AbstractLifecycle::shutdown));
    }

    /**
     * Closes the channel only when it is open. The reference itself is left in place.
     */
    public void disconnect() {
        MessageChannel messageChannel = channel.get();
        if (messageChannel != null && messageChannel.isOpen()) {
            messageChannel.close();
        }
    }

    /**
     * Closing goes through the session, which receives the page id and the optional message.
     */
    @Override
    public void close(@Nullable String message) {
        getSession().closePage(getId(), message);
    }

    /**
     * Rejects a blank client name with IllegalArgumentException. newAuthChallengeInternal skips
     * this check.
     */
    @Override
    public void newAuthChallenge(AuthChallengeRequest authChallengeRequest) throws Exception {
        if (StringUtils.isBlank(authChallengeRequest.getClient())) {
            throw new IllegalArgumentException("client name cannot be blank");
        }
        newAuthChallengeInternal(authChallengeRequest);
    }

    /**
     * A missing framing option means SELF. NEW on a workstation, NEW on mobile and EMBEDDED on
     * mobile each fall back to SELF through a rebuilt request and a log line throttled to once per
     * minute. Example: EMBEDDED on a workstation passes through unchanged.
     */
    private AuthChallengeRequest getEffectiveAuthChallengeRequest(AuthChallengeRequest authChallengeRequest) {
        FramingOption framingOption = authChallengeRequest.getFramingOption().orElse(FramingOption.SELF);
        PerspectiveSessionCollection sessions = getSession().getSessionCollection();
        if (FramingOption.NEW.equals(framingOption) && sessions.isValidWorkstation()) {
            LogUtil.logOncePerMinute(getLogger(), Level.INFO, "" +
                "Auth challenge framing option of 'new tab / window' is not supported on workstation. " +
                "Falling back to framing option of 'same tab / window'"
            );
            return AuthChallengeRequest.builder(authChallengeRequest)
                .setFramingOption(FramingOption.SELF)
                .build();
        }
        if (FramingOption.NEW.equals(framingOption) && sessions.isValidMobile()) {
            LogUtil.logOncePerMinute(getLogger(), Level.INFO, "" +
                "Auth challenge framing option of 'new tab / window' is not supported on mobile. " +
                "Falling back to framing option of 'same tab / window'"
            );
            return AuthChallengeRequest.builder(authChallengeRequest)
                .setFramingOption(FramingOption.SELF)
                .build();
        }
        if (FramingOption.EMBEDDED.equals(framingOption) && sessions.isValidMobile()) {
            LogUtil.logOncePerMinute(getLogger(), Level.INFO, "" +
                "Auth challenge framing option of 'embedded frame' is not supported on mobile. " +
                "Falling back to framing option of 'same tab / window'"
            );
            return AuthChallengeRequest.builder(authChallengeRequest)
                .setFramingOption(FramingOption.SELF)
                .build();
        }
        return authChallengeRequest;
    }

    /**
     * Wraps the effective request and page id in a session token of kind auth-challenge. The
     * client gets the token, the framing type and an exp 28000 ms after now. Since the effective
     * request is used, the framing sent is SELF after any fallback. send throws if no channel is
     * set.
     */
    public void newAuthChallengeInternal(AuthChallengeRequest authChallengeRequest)  throws  Exception {
        authChallengeRequest = getEffectiveAuthChallengeRequest(authChallengeRequest);
        JsonObject tokenJson = new JsonObject();
        JsonElement jsonElement = gson.toJsonTree(authChallengeRequest, AuthChallengeRequest.class);
        tokenJson.add("authChallengeRequest", jsonElement);
        tokenJson.addProperty("pageId", id);
        long exp = System.currentTimeMillis() + 28_000L;

        String token = session.createToken("auth-challenge", tokenJson);

        JsonObject clientLoginParams = new JsonObject();
        clientLoginParams.addProperty("token", token);

        JsonObject framingOptionsJson = new JsonObject();
        FramingOption framingOption = authChallengeRequest.getFramingOption().orElse(FramingOption.SELF);
        framingOptionsJson.add("type", gson.toJsonTree(framingOption));

        clientLoginParams.add("framing", framingOptionsJson);
        clientLoginParams.addProperty("exp", exp);

        send("script-auth-challenge", clientLoginParams);
    }

    /**
     * A direct lookup that returns null for an absent id and, unlike findView, does not wait for a
     * view that is still loading.
     */
    ViewModel getView(ViewInstanceId viewId) {
        return views.get(viewId);
    }
}
