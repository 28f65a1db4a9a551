/*
 * Models one browser page on the gateway side, inside a session that can hold several pages. It
 * keeps the page's own property tree, a map of the views the page is running, and the current
 * message channel. Messages from the client reach a Handlers dispatcher, which does most of its
 * work on the session queue; messages to the client go out through send. A view start loads its
 * config asynchronously and finishes on the session queue, and the waitingForViewsToLoad map lets
 * later messages wait for a view that is still loading. The constructor starts the lifecycle, and
 * onShutdown unsubscribes the page's listeners and shuts down its views.
 */
package com.garvozo.perspective.gateway.model;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.auth.FramingOption;
import com.garvozo.perspective.common.config.KeyEvent;
import com.garvozo.perspective.common.config.PerspectiveProjectProps;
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
import com.garvozo.perspective.gateway.event.ModulesChangeEvent;
import com.garvozo.perspective.gateway.event.QueueDrivenEventManager;
import com.garvozo.perspective.gateway.event.UserScopeMessageEvent;
import com.garvozo.perspective.gateway.messages.ClientPropResyncMsg;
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
import com.garvozo.perspective.gateway.script.ScriptRunner;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.session.LicensePermit;
import com.garvozo.perspective.gateway.session.MessageProtocolDispatcher;
import com.garvozo.perspective.gateway.session.PerspectiveSessionCollection;

import java.io.IOException;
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
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Level;
import org.python.core.Py;
import org.python.core.PyObject;

/**
 * The server side model of a single page running an instance of the Perspective module.
 * <p>
 * A page may display multiple views simultaneously.
 * <p>
 * One session may have multiple pages, which share the properties of the session.
 */
public class PageModel extends AbstractLifecycle implements Page {

    ///
    /// Utility class members
    ///

    // The page bound to the current thread, for use in scripts.
    public static final ThreadLocal<PageModel> PAGE = new ThreadLocal<>();

    ///
    /// Instance members
    ///
    public final InternalSession session;
    public final Gson gson;
    public final LoggerEx log;
    protected final String id;
    protected final long created;
    /**
     * Keyed by ViewInstanceId, which is built from a resource path and a mount path. Single get,
     * put and remove calls are synchronized by the wrapper, but iterating or streaming the map
     * needs its monitor, so every such loop in this class holds synchronized(views).
     */
    protected final Map<ViewInstanceId, ViewModel> views = Collections.synchronizedMap(new HashMap<>());
    /**
     * Receives every property change from components, session bindings and page props. It is
     * started on client-start and on resync. It is shut down with false when the channel drops and
     * with true when the page shuts down.
     */
    protected final PropertySyncManager syncManager;
    /**
     * Holds the current websocket channel, or null while no channel is attached. Connect sets it,
     * and disconnect clears it only through compareAndSet.
     */
    protected final AtomicReference<MessageChannel> channel = new AtomicReference<>();
    /**
     * Built through the overridable createHandlers factory, so a subclass can register extra
     * protocols.
     */
    protected final Handlers handlers;
    /**
     * Maps a view resource path to a future config. An empty Optional means the path was not found
     * in the project.
     */
    protected final Function<String, CompletableFuture<Optional<ViewConfig>>> viewConfigLoader;
    protected final PropertyTree props;

    /**
     * Holds the System.nanoTime value echoed back by the last answered keepalive, and roundtrip
     * holds that reply's delay in nanoseconds. Both stay -1 until the first reply arrives.
     */
    protected volatile long lastKeepalive = -1;
    protected volatile long roundtrip = -1;
    /**
     * Counts notifyConnected calls, so the first connection can be told apart from reconnects.
     */
    private final AtomicLong connectCount = new AtomicLong();

    /**
     * Memoized, so the EventBus is built on the first getPageEventBus call and the same instance
     * is returned after that.
     */
    private final Supplier<EventBus> lazyEventBus = Suppliers.memoize(this::createEventBus);
    /**
     * Delivers page events through the session queue. A handler failure is logged with the event's
     * class name and does not reach the poster.
     */
    private final EventManager eventManager;

    // This allows for remembering if a project update was missed so that on next
    // reSync we can properly send the update instead of just synchronizing the state
    // of the client
    private boolean missedProjectUpdate = false;

    // These are event subscriptions that are managed by the page.
    private final SessionEventListener sessionEventListener = new SessionEventListener();
    /**
     * Set in onStartup and kept so onShutdown can unsubscribe. Both are null until startup, which
     * is why shutdown wraps them in Optional.ofNullable.
     */
    private EventManager.Subscription webAuthStatusChangeSubscription;
    private EventManager.Subscription licensePermitChangeSubscription;

    // This is a listener for modules change events sent on the gateway context's event bus.
    private final ModulesEventListener modulesEventListener = new ModulesEventListener();

    // Timer that closes the page after a delay. It is canceled if the page gets reconnected.
    private ScheduledFuture<?> pageTimeout;

    /**
     * Fields are assigned before the property tree is built and subscribed, so
     * onPagePropertyChange already finds a syncManager when the tree reports its first change.
     * startup() runs last, after every field is set.
     */
    public PageModel(@Nonnull InternalSession session, @Nonnull Gson gson, @Nonnull LoggerEx log, @Nonnull String pageId) {
        this.id = pageId;
        this.created = System.currentTimeMillis();
        this.session = session;
        this.gson = gson;
        this.log = log;

        // createHandlers and createViewConfigLoader are called from this constructor. A subclass
        // override therefore runs before the subclass's own field initializers, and it must not
        // depend on them.
        this.handlers = createHandlers(gson, log);
        this.syncManager = new PropertySyncManager(this);
        this.viewConfigLoader = createViewConfigLoader();
        this.eventManager = new QueueDrivenEventManager(session.queue(), (throwable, event) -> log.errorf("Uncaught error delivering page event '%s'.", event.getClass().getSimpleName(), throwable));

        // Initial page props: pageId, empty path and primaryView, appBarVisible false, and a
        // dimensions object. That object holds enabled true plus viewport, screen and primaryView
        // sizes, all starting at width 0 and height 0.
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

        // deepCopy gives screen and primaryView their own objects. Adding the scroll fields to
        // primaryView therefore leaves viewport and screen unchanged.
        JsonObject screenProps = viewportProps.deepCopy();
        dimensionProps.add("screen", screenProps);

        JsonObject primaryViewProps = viewportProps.deepCopy();
        primaryViewProps.addProperty("scrollLeft", 0);
        primaryViewProps.addProperty("scrollTop", 0);
        dimensionProps.add("primaryView", primaryViewProps);

        initialProps.add("dimensions", dimensionProps);

        // The tree delivers its work through the session queue. The permission model marks
        // "pageId" as a system path.
        props = new PropertyTree(initialProps, session.queue(), new StaticPermissionModel().setSystem("pageId"));
        // Every change anywhere in the page tree goes to onPagePropertyChange and from there to
        // the sync manager.
        props.subscribeAll(this::onPagePropertyChange);

        startup();
    }

    @Nullable
    @Override
    public Page getPage() {
        // As a property context, the page is its own page and has no view, which is why getView
        // returns null.
        return this;
    }

    @Nullable
    @Override
    public View getView() {
        return null;
    }

    @Nonnull
    @Override
    public String getName() {
        return "page";
    }

    @Nonnull
    @Override
    public InternalSession getSession() {
        return this.session;
    }

    @Nonnull
    @Override
    public PropertyReference createPropertyReference(String referencePath, Consumer<PropertyTreeChangeEvent> subscriber, Set<Origin> acceptableOrigins) {
        return new PropertyReference(this, referencePath, subscriber, acceptableOrigins);
    }

    @Nullable
    @Override
    public PropertyTree getPropertyTreeOf(@Nullable PropertyType propertyType) {
        // Only PropertyType.props maps to a tree on a page; any other type yields null.
        return propertyType == PropertyType.props ? props : null;
    }

    @Nonnull
    private EventBus createEventBus() {
        return new EventBus((throwable, ctx) -> log.error("Uncaught error in page event bus.", throwable));
    }

    /**
     * Gets the event bus of this page, created on first use. Must be called from the session queue.
     *
     * @return the event bus for this page.
     */
    @Override
    public EventBus getPageEventBus() {
        // requireInQueue checks that the caller runs on the session queue before the lazily built
        // bus is handed out.
        session.queue().requireInQueue();
        return lazyEventBus.get();
    }

    @Override
    public EventManager getPageEventManager() {
        return eventManager;
    }

    protected Function<String, CompletableFuture<Optional<ViewConfig>>> createViewConfigLoader() {
        // By default, view configs are resolved by the owning session.
        return session::findViewConfig;
    }

    protected Handlers createHandlers(Gson gson, LoggerEx log) {
        return new Handlers(gson, log);
    }

    @Override
    public String getId() { return id; }

    @Override
    public long getCreated() { return created; }

    @Override
    public List<ViewModel> getViews() {
        // Returns a copy made under the map's lock, so callers can iterate it while views are
        // added or removed.
        synchronized (views) {
            return new ArrayList<>(views.values());
        }
    }

    /**
     * A single size() call needs no extra lock, because the synchronized wrapper covers it.
     */
    public int getViewCount() {
        return views.size();
    }

    public int getComponentCount() {
        synchronized (views) {
            // Sums the per-view component counts while holding the lock, so the map cannot change
            // during the stream. getBindingCount below does the same for bindings.
            return views.values().stream().mapToInt(ViewModel::getComponentCount).sum();
        }
    }

    public int getBindingCount() {
        synchronized(views) {
            return views.values().stream().mapToInt(ViewModel::getBindingCount).sum();
        }
    }

    @Override
    public LoggerEx getLogger() {
        return log;
    }

    @Nullable
    @Override
    public LoggingContext getMdcParent() {
        // The session is the MDC parent, so page log lines carry the session's logging context.
        // The empty setup and teardown add no keys of the page's own.
        return session;
    }

    @Override
    public void mdcSetup() {
    }

    @Override
    public void mdcTeardown() {
    }

    public void notifyProjectUpdated() {
        // A failed send is recorded in missedProjectUpdate by sendProjectUpdate, so the next
        // resync can deliver the update again.
        sendProjectUpdate("update-project", "{}");
    }

    /**
     * Called from onResyncViews when an earlier update did not reach the client. In Notify mode
     * the client gets project-update-ready with editor, time, message and timeout. A blank
     * lastModifiedBy is sent as "n/a". In any other mode the client gets update-project.
     */
    private void notifyOfMissedProjectUpdate() {
        ProjectConfig projectConfig = session.getProject().projectConfig;
        if (projectConfig.props.updateMode == PerspectiveProjectProps.UpdateMode.Notify) {
            ProjectUpdateReadyMsg message = new ProjectUpdateReadyMsg();
            message.lastModifiedBy = StringUtils.defaultIfBlank(projectConfig.lastModifiedBy, "n/a");
            message.lastModified = projectConfig.lastModified;
            message.updateMessage = projectConfig.props.updateMessage;
            message.updateTimeout = projectConfig.props.updateTimeout;
            sendProjectUpdate("project-update-ready", session.getSessionCollection().getGson().toJson(message));
        } else {
            sendProjectUpdate("update-project", "{}");
        }
    }

    /**
     * Any exception from send is caught here and sets missedProjectUpdate. When send returns
     * normally, the flag is cleared.
     */
    private void sendProjectUpdate(String protocol, String payload) {
        try {
            send(protocol, payload);
            missedProjectUpdate = false; // We successfully send the update, so reset the missedProjectUpdate flag.
        } catch (Exception ex) {
            // Still mark this page as having missed the project update.
            missedProjectUpdate = true;
            log.debugf("Unable to send '%s' message to page '%s'", protocol, this.getId(), ex);
        }
    }

    public void send(String protocol, JsonElement payload) throws IOException {
        // Serializes the element with toString and forwards it to the String overload.
        send(protocol, payload.toString());
    }

    @Override
    public void send(String protocol, String payload) throws IOException {
        MessageChannel messageChannel = this.channel.get();
        boolean channelExists = messageChannel != null;
        boolean channelIsOpen = channelExists ? messageChannel.isOpen() : false;
        if (channelExists && channelIsOpen) {
            getSession().getSessionStats().getMessagesSent().mark();
            messageChannel.send(protocol, payload);
        } else {
            if (channelExists) {
                log.debugf("Tried to send message protocol '%s' while message channel is not open.", protocol);
                throw new IOException("Channel is not open.");
            } else if (!"project-update-ready".equals(protocol)) {
                log.debugf("Tried to send message protocol '%s' while message channel is not set.", protocol);
                throw new IOException("Channel is not set.");
            } else {
                // Mark the missed project update so it is sent when the page reconnects.
                log.debugf("Tried to update project for disconnected page. marking the missed update");
                this.missedProjectUpdate = true;
            }
        }
    }

    public void receive(MessageChannel channel, String protocol, Reader payload) {
        // An unknown protocol is logged at error level and dropped, and nothing is thrown back to
        // the channel.
        if (handlers.handles(protocol)) {
            handlers.receive(channel, protocol, payload);
        } else {
            log.errorf("Received unknown message type \"%s\"", protocol);
        }
    }

    // Represents socket connectivity
    @Override
    public boolean isConnected() {
        // Connected means a channel is attached and reports itself open. An attached but closed
        // channel counts as disconnected.
        MessageChannel messageChannel = channel.get();
        return messageChannel != null && messageChannel.isOpen();
    }

    public void notifyConnected(MessageChannel channel) {
        // Validate throws IllegalArgumentException when the channel belongs to another page id, so
        // this page's state stays untouched in that case.
        Validate.isTrue(Objects.equals(id, channel.getPageId()), "Connected to a channel from a different tab.");
        // When connected, if we had any close page timers, we need to stop them.
        setPageTimeout(null);

        this.channel.set(channel);
        log.debugf("Socket connected to session. pageId=%s", channel.getPageId());

        // getAndIncrement returns the previous count. The first connection therefore sees 0 and is
        // not counted, while a third connection sees 2 and is reported as a reconnect.
        long count = connectCount.getAndIncrement();
        if (count > 0) {
            session.getSessionStats().notifyReconnected();
        }
    }

    public void notifyDisconnected(MessageChannel previous) {
        // The channel is cleared only if the previous channel is still the current one. A late
        // close from an old channel after a reconnect leaves the new channel and the sync manager
        // untouched.
        boolean channelMatch = this.channel.compareAndSet(previous, null);

        if (channelMatch) {
            log.info("WebSocket disconnected from session.");
            // Passes false here, whereas onShutdown passes true when the whole page goes away.
            syncManager.shutdown(false);
        }
    }

    /**
     * cancel(false) lets a timeout task that is already running finish without interrupting it.
     * Passing null cancels the old timer and stores none.
     */
    public void setPageTimeout(ScheduledFuture<?> pageTimeout) {
        if (this.pageTimeout != null) {
            this.pageTimeout.cancel(false);
        }
        this.pageTimeout = pageTimeout;
    }

    // Post off property changes from actual components
    void onComponentPropertyChange(ContextualPropertyChangeEvent event) {
        // Component, session and page changes each bump the session's property-change statistic
        // before being forwarded to the sync manager.
        getSession().getSessionStats().notifyPropertyChanged();
        syncManager.onComponentPropertyChange(event);
    }

    // Post off property changes from session bindings
    public void onSessionPropertyChange(PropertyType propertyType, PropertyTreeChangeEvent changeEvent) {
        getSession().getSessionStats().notifyPropertyChanged();
        syncManager.onSessionPropertyChange(propertyType, changeEvent);
    }

    // Callback for page props changing
    private void onPagePropertyChange(PropertyTreeChangeEvent changeEvent) {
        getSession().getSessionStats().notifyPropertyChanged();
        syncManager.onPagePropertyChange(PropertyType.props, changeEvent);
    }

    /**
     * Builds a JSON object whose "views" array holds the full view state of each view. The lock is
     * held so the set of views cannot change during the stream.
     */
    public JsonObject report() {
        synchronized (views) {
            JsonArray viewStates = new JsonArray();

            views.values().stream()
                .map(ViewModel::getViewState)
                .forEach(viewStates::add);

            JsonObject root = new JsonObject();
            root.add("views", viewStates);

            return root;
        }
    }

    /**
     * A lighter variant of report: the page id plus each view's info, under "viewInstances".
     */
    public JsonObject briefReport() {
        JsonObject object = new JsonObject();
        object.addProperty("pageId", this.id);

        synchronized (views) {
            JsonArray viewStates = new JsonArray();

            views.values().stream()
                .map(ViewModel::getViewInfo)
                .forEach(viewStates::add);
            object.add("viewInstances", viewStates);

            return object;
        }
    }

    /**
     * Periodic communication to clients to keep sessions alive and measure roundtrip time
     */
    public void sendKeepalive() {
        // The payload carries System.nanoTime. The reply echoes it, and onKeepaliveReceived
        // subtracts it from the current nanoTime, which gives a meaningful difference only inside
        // this JVM.
        if (isConnected()) {
            JsonObject payload = new JsonObject();
            payload.addProperty("ts", System.nanoTime());
            try {
                send("keepalive", payload);
            } catch (IOException e) {
                log.warn("Unable to send keepalive.", e);
            }
        } else {
            log.debug("Skipping keepalive message, channel not connected.");
        }
    }

    public void sendGatewayLastActiveTime(long timestamp, long idleTime, long lastActiveServerTimestamp) {
        if (isConnected()) {
            JsonObject payload = new JsonObject();
            payload.addProperty("lastActive", timestamp);
            // Time left before idle. For example, with idleTime 60000 and the last server activity
            // 20000 ms ago, remainingTime is 40000. The value goes negative once the elapsed time
            // exceeds idleTime.
            payload.addProperty("remainingTime", idleTime - (System.currentTimeMillis() - lastActiveServerTimestamp));
            try {
                send("gateway-last-active", payload);
            } catch (IOException e) {
                log.warn("Unable to send gateway-last-active.", e);
            }
        } else {
            log.debug("Skipping gateway-last-active message, channel not connected.");
        }
    }

    /**
     * Invoked when the client responds to our keepalive message
     * @param ts the nano time sent with the keepalive message
     */
    public void onKeepaliveReceived(long ts) {
        mdc(() -> {
            // For example, if the keepalive was stamped at 1_000_000_000 ns and the reply is
            // handled at 1_250_000_000 ns, rt is 250_000_000 ns, which is logged as 250 ms.
            long rt = System.nanoTime() - ts;
            log.debugf("Keepalive. page=%s, roundtrip=%s\n", id, TimeUnit.NANOSECONDS.toMillis(rt));
            lastKeepalive = ts;
            roundtrip = rt;
        });
    }

    // Instead of notifying the whole session, we only notify this page
    private void notifyViewAccessDenied(@Nonnull ImmutableCollection<ViewInstanceId> viewInstanceIds) {
        // An empty collection sends nothing. Otherwise the client gets one JSON array of view id
        // strings, and a failed send is only logged at debug level.
        if (viewInstanceIds.isEmpty()) {
            return;
        }
        try {
            send("view-access-denied", viewInstanceIds.stream()
                .map(ViewInstanceId::toString)
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll));
        } catch (IOException e) {
            log.debugf("Unable to send 'view-access-denied' message for view instance ids '%s'", viewInstanceIds, e);
        }
    }

    protected boolean isViewAuthorized(@Nonnull ViewInstanceId viewInstanceId, @Nonnull ViewConfig viewConfig) {
        // A view without its own permissions is checked against PermissionsConfig.DEFAULT, using
        // the session's current security levels.
        PermissionsConfig permissions = viewConfig.getPermissions().orElse(PermissionsConfig.DEFAULT);
        WebAuthStatus webAuthStatus = session.getWebAuthStatus();
        ImmutableCollection<SecurityLevelConfig> currentSecurityLevels = webAuthStatus.getSecurityLevels();
        boolean isAuthorized = permissions.isAuthorized(currentSecurityLevels);
        // The diagnostics are serialized only when debug logging is on, so denied checks cost
        // nothing extra otherwise.
        if (!isAuthorized && log.isDebugEnabled()) {
            // DO NOT pass page auth status to WebAuthDiagnostics as it solely relies on Session.WebAuthStatus
            // as its diagnostic source.
            WebAuthDiagnostics webAuthDiagnostics = new WebAuthDiagnostics(permissions, webAuthStatus);
            String diagnosticInfo = gson.toJson(webAuthDiagnostics, WebAuthDiagnostics.class);
            log.debugf("Access to view %s is denied. Diagnostic information: %s", viewInstanceId, diagnosticInfo);
        }
        return isAuthorized;
    }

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

    // Handles events posted by the parent session.
    private class SessionEventListener {

        /**
         * Sends the session's current WebAuthStatus to this page, serialized with the context's
         * shared Gson. A send failure is logged at debug level and swallowed.
         */
        private void notifyAuthChange() {
            WebAuthStatus webAuthStatus = session.getWebAuthStatus();
            Gson sharedGson = session.getPerspectiveContext().getSharedGson();
            String json = sharedGson.toJson(webAuthStatus, WebAuthStatus.class);
            try {
                send("auth-change", json);
            } catch (IOException e) {
                log.debug("Unable to send 'auth-change' message", e);
            }
        }

        private void onWebAuthStatusChangeInternal(Session.WebAuthStatusChangeEvent event) {
            // Must run on the session queue, which onWebAuthStatusChange guarantees by submitting
            // this method there.
            session.queue().requireInQueue();
            // Send updated auth status to the page first, so page's authentication state is fully in sync with
            // its parent session before processing of security level changes begins.
            notifyAuthChange();
            //check security levels
            WebAuthStatus.Diff diff = event.getDiff();
            // Views are rechecked only when the security levels changed. Other auth changes stop
            // after the status message.
            if (diff.areSecurityLevelsChanged()) {
                //check for views not allowed to display anymore
                ImmutableSet.Builder<ViewInstanceId> deniedViewsBuilder = ImmutableSet.builder();
                synchronized (views) {
                    // The explicit iterator allows removal during the loop without a
                    // ConcurrentModificationException. The lock keeps other threads out of the map
                    // meanwhile.
                    for (Iterator<Map.Entry<ViewInstanceId, ViewModel>> it = views.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<ViewInstanceId, ViewModel> entry = it.next();
                        ViewInstanceId viewInstanceId = entry.getKey();
                        ViewModel viewModel = entry.getValue();
                        if (!isViewAuthorized(viewInstanceId, viewModel.getConfig())) {
                            //view is no longer authorized - tear it down for this page/session
                            it.remove();
                            viewModel.shutdown();
                            deniedViewsBuilder.add(viewInstanceId);
                        }
                    }
                }
                //notify client
                notifyViewAccessDenied(deniedViewsBuilder.build());
            }
        }

        private void onWebAuthStatusChange(@Nonnull Session.WebAuthStatusChangeEvent event) {
            log.trace("Got web auth status change event from the session");
            // Session events can arrive off the queue, so the handling is resubmitted onto the
            // session queue, which onWebAuthStatusChangeInternal requires.
            session.queue().submit(() -> onWebAuthStatusChangeInternal(event));
        }

        public void onLicensePermitChange(LicensePermit licensePermit) {
            log.trace("Got license permit change event from the session");
            try {
                // Any failure, including a missing or closed channel, is swallowed without
                // logging.
                send("systemStore/license-info", licensePermit.toJson().toString());
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    /**
     * Registered on the gateway context's Guava EventBus in onStartup and unregistered in
     * onShutdown. It forwards module lists to updateModulesInfo.
     */
    private class ModulesEventListener {

        @Subscribe
        private void onModulesChange(ModulesChangeEvent event) {
            updateModulesInfo(event.modules);
        }
    }

    public void updateModulesInfo(List<GatewayModule> modules) {
        // Each module becomes an object with its name, its basic version string and its state
        // text; a null state is sent as an empty string. Failures are logged at info level and not
        // thrown.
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

    ///
    /// Lifecycle Methods
    ///

    protected void onStartup() {
        // The returned subscriptions are kept in fields so onShutdown can cancel them. The modules
        // listener uses the context EventBus instead of the session event manager.
        webAuthStatusChangeSubscription = session.getEventManager().subscribe(Session.WebAuthStatusChangeEvent.class, sessionEventListener::onWebAuthStatusChange);
        licensePermitChangeSubscription = session.getEventManager().subscribe(LicensePermit.class, sessionEventListener::onLicensePermitChange);
        session.getPerspectiveContext().getEventBus().register(modulesEventListener);
    }

    protected void onShutdown() {
        // Order matters here. The socket is closed first, then the subscriptions and the modules
        // listener are removed, and then the close timer is cancelled before the sync manager
        // stops.
        session.queue().requireInQueue();
        disconnect();

        // Unsubscribe session events
        Optional.ofNullable(webAuthStatusChangeSubscription).ifPresent(EventManager.Subscription::unsubscribe);
        Optional.ofNullable(licensePermitChangeSubscription).ifPresent(EventManager.Subscription::unsubscribe);

        // Unsubscribe gateway context events
        try {
            // Guava's EventBus throws IllegalArgumentException when the listener is not
            // registered. That case is logged as a warning, so the rest of shutdown still runs.
            session.getPerspectiveContext().getEventBus().unregister(modulesEventListener);
        } catch (IllegalArgumentException e) {
            log.warn("Unable to unregister modules change listener from the gateway context event bus on shutdown", e);
        }

        setPageTimeout(null);
        syncManager.shutdown(true);

        Collection<ViewModel> viewsToShutdown;
        // The views are copied and cleared under the lock but shut down after it is released,
        // inside the page's MDC context.
        synchronized (views) {
            viewsToShutdown = new ArrayList<>(views.values());
            views.clear();
        }

        mdc(() -> viewsToShutdown.forEach(AbstractLifecycle::shutdown));
    }

    /**
     * Stops/closes the websocket connection.
     */
    public void disconnect() {
        MessageChannel messageChannel = channel.get();
        // Closes only an open channel. The channel reference itself is cleared in
        // notifyDisconnected, not here.
        if (messageChannel != null && messageChannel.isOpen()) {
            messageChannel.close();
        }
    }

    @Override
    public void close(@Nullable String message) {
        // Delegates to the session, which identifies the page by its id; message may be null.
        getSession().closePage(this.getId(), message);
    }

    @Override
    public void newAuthChallenge(AuthChallengeRequest authChallengeRequest) throws Exception {
        // A blank client name fails with IllegalArgumentException before any token is created.
        if (StringUtils.isBlank(authChallengeRequest.getClient())) {
            throw new IllegalArgumentException("client name cannot be blank");
        }
        newAuthChallengeInternal(authChallengeRequest);
    }

    private AuthChallengeRequest getEffectiveAuthChallengeRequest(AuthChallengeRequest authChallengeRequest) {
        //verify support for auth challenge (client) framing options
        FramingOption framingOption = authChallengeRequest.getFramingOption().orElse(FramingOption.SELF);

        PerspectiveSessionCollection sessions = getSession().getSessionCollection();

        if (FramingOption.NEW.equals(framingOption) && sessions.isValidWorkstation()) {
            // logOncePerMinute keeps repeated fallbacks from flooding the log.
            LogUtil.logOncePerMinute(getLogger(),
                Level.INFO,
                "Auth challenge framing option of 'new tab / window' is not supported on workstation. " +
                    "Falling back to framing option of 'same tab / window'");

            // The builder copies the request, so the caller's object keeps its original framing
            // option.
            return AuthChallengeRequest.builder(authChallengeRequest)
                .setFramingOption(FramingOption.SELF)
                .build();
        }

        if (FramingOption.NEW.equals(framingOption) && sessions.isValidMobile()) {
            LogUtil.logOncePerMinute(getLogger(),
                Level.INFO,
                "Auth challenge framing option of 'new tab / window' is not supported on mobile. " +
                    "Falling back to framing option of 'same tab / window'");

            return AuthChallengeRequest.builder(authChallengeRequest)
                .setFramingOption(FramingOption.SELF)
                .build();
        }

        if (FramingOption.EMBEDDED.equals(framingOption) && sessions.isValidMobile()) {
            LogUtil.logOncePerMinute(getLogger(),
                Level.INFO,
                "Auth challenge framing option of 'embedded frame' is not supported on mobile. " +
                    "Falling back to framing option of 'same tab / window'");

            return AuthChallengeRequest.builder(authChallengeRequest)
                .setFramingOption(FramingOption.SELF)
                .build();
        }

        return authChallengeRequest;
    }

    public void newAuthChallengeInternal(AuthChallengeRequest authChallengeRequest) throws Exception {
        // The fallback is applied first, so both the token and the framing type sent to the client
        // reflect the effective option.
        authChallengeRequest = getEffectiveAuthChallengeRequest(authChallengeRequest);

        JsonObject tokenJson = new JsonObject();

        JsonElement jsonElement = gson.toJsonTree(authChallengeRequest, AuthChallengeRequest.class);

        tokenJson.add("authChallengeRequest", jsonElement);
        tokenJson.addProperty("pageId", this.id);

        // Expiration time of the auth challenge, sent to the client
        long exp = System.currentTimeMillis() + 28000;

        // The token wraps the effective request and this page's id under the "auth-challenge"
        // kind.
        String token = session.createToken("auth-challenge", tokenJson);

        JsonObject clientLoginParams = new JsonObject();
        clientLoginParams.addProperty("token", token);

        JsonObject framingOptionsJson = new JsonObject();
        FramingOption framingOption = authChallengeRequest.getFramingOption().orElse(FramingOption.SELF);
        framingOptionsJson.add("type", gson.toJsonTree(framingOption));
        clientLoginParams.add("framing", framingOptionsJson);

        clientLoginParams.addProperty("exp", exp);

        // send throws IOException when no channel is open, and that exception propagates to the
        // caller.
        send("script-auth-challenge", clientLoginParams);
    }

    ViewModel getView(ViewInstanceId viewId) {
        // Returns null when no view with that id is registered. Unlike findView, it does not wait
        // for a view that is still loading.
        return views.get(viewId);
    }

    protected class Handlers extends MessageProtocolDispatcher {
        /**
         * An entry exists from the moment startView begins until it finishes. Each listed callback
         * receives the newly started model, or null when the start failed, was denied or found no
         * config.
         */
        final Map<ViewInstanceId, List<Consumer<ViewModel>>> waitingForViewsToLoad =
            new ConcurrentHashMap<>();

        protected Handlers(Gson gson, LoggerEx log) {
            super(gson, log);

            // Maps each client protocol to its handler and message class. Each message is
            // deserialized into the registered class before the handler runs.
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

        @Override
        public void receive(MessageChannel channel, String protocol, Reader payload) {
            // Messages that arrive after shutdown are logged and dropped instead of dispatched.
            if (PageModel.this.isRunning())
                super.receive(channel, protocol, payload);
            else
                log.warnf("Received message after page shutdown. protcol='%s'", protocol);
        }

        void onClientStarted(MessageChannel channel, ClientStartMsg message) {
            if (session.scope() == SessionScope.Client)
                log.tracef("Client Starting. Project='%s'.", session.getProjectName());

            // The work runs on the session queue, so the path write, the reply and the view
            // timeouts are ordered with other page work.
            session.queue().submit(() -> {

                // If this message has a path, set it directly on the props tree.
                if (message.path != null) {
                    // The client's path is written with Session origin, which raises the usual
                    // page property change.
                    props.write("path", new JsonPrimitive(message.path), Origin.Session, this);
                }

                // Run the page startup script if we have one
                String pageStartupScript = session.getProject().systemEvents.getPageStartupScript();
                if (StringUtils.isNotBlank(pageStartupScript)) {
                    // The startup script runs on the context executor, not on the session queue,
                    // so it does not block the queue.
                    session.getPerspectiveContext().getExecutorService()
                        .submit(new ScriptRunner(PageModel.this, "onPageStartup(page)", pageStartupScript, Py.java2py(PageModel.this)));
                }

                // Send back properties
                JsonObject returnMsg = new JsonObject();

                PropertyTree sessionProps = session.getPropertyTreeOf(PropertyType.props);
                PropertyTree sessionCustom = session.getPropertyTreeOf(PropertyType.custom);

                if (sessionProps != null)
                    returnMsg.add("sessionProps", sessionProps.toJson());

                if (sessionCustom != null)
                    returnMsg.add("sessionCustom", sessionCustom.toJson());

                returnMsg.add("pageProps", props.toJson());

                returnMsg.addProperty("created", created);
                trySend(channel, "client-start", returnMsg);

                synchronized (views) {
                    // schedule timeout to remove views that may have been abandoned by the client
                    ScheduledExecutorService scheduler = session.getPerspectiveContext().getScheduler();
                    views.values().stream()
                        .filter(viewModel -> !viewModel.hasAbandonedViewTimeout())
                        .forEach(viewModel -> viewModel.setAbandonedViewTimeout(scheduler.schedule(() -> {
                            removeAbandonedView(viewModel);
                        }, 15, TimeUnit.SECONDS)));
                }

                // Begin synchronizing properties
                syncManager.startup();
            });
        }

        /**
         * The scheduler thread hands the work back to the session queue. The view is removed and
         * shut down only if it is still running at that point.
         */
        private void removeAbandonedView(ViewModel viewModel) {
            session.queue().submit(() -> {
                log.debugf("Removing abandoned view model %s", viewModel.id);
                if (viewModel.isRunning()) {
                    // shutdown might already be invoked at this point
                    Optional.ofNullable(views.remove(viewModel.id)).ifPresent(AbstractLifecycle::shutdown);
                }
            });
        }

        void onWriteSpecial(MessageChannel channel, WriteSpecialMsg message) {
            // Only whitelisted paths are accepted. The value is parsed on the receiving thread,
            // and the write happens on the session queue with Session origin.
            if (WriteSpecialMsg.PATH_WHITELIST.contains(message.path)) {
                JsonElement value = new JsonParser().parse(message.valueJson);
                session.queue().submit(() -> {
                    // Cannot guarantee sessions have props.
                    PropertyTree sessionProps = getSession().getPropertyTreeOf(PropertyType.props);
                    if (sessionProps != null) {
                        sessionProps.write(message.path, value, Origin.Session, this);
                    }
                });
            } else log.warn("Received write for unsupported path: " + StringUtils.abbreviate(message.path, 100));
        }

        // Runs the project's key event script matching the received key event, if any
        void onKeyEvent(MessageChannel channel, KeyEventMsg keyEventMessage) {
            String keyEventName = keyEventMessage.name;
            Map<KeyEvent, String> keyEvents = session.getProject().systemEvents.getKeyEventHandlerScripts();

            // A script matches when its KeyEvent's toString equals the received name, and the
            // first match wins. No match means nothing runs.
            Optional<String> keyEventScript = keyEvents.entrySet().stream()
                .filter(entry -> entry.getKey().toString().equals(keyEventName))
                .findFirst().map(Map.Entry::getValue);

            if (keyEventScript.isPresent()) {
                log.debugf("Executing Key Event '%s'.", keyEventMessage.name);
                session.queue().submit(() -> session.getPerspectiveContext().getExecutorService()
                    .submit(new ScriptRunner(PageModel.this, "onKeyEvent(page, event)", keyEventScript.get(), Py.java2py(PageModel.this), Py.java2py(keyEventMessage)) {
                        @Override
                        protected PerspectiveTagReferenceLocation getTagReferencePath() {
                            return PerspectiveTagReferenceLocation.systemEvent(getComponent(), "keyHandlers", keyEventName);
                        }
                    }));
            }
        }

        private void onContextMenuMethod(MessageChannel channel, ContextMenuMethod cmm) {
            String methodName = cmm.name;
            // findView may return a future that completes only after a loading view finishes
            // starting, so the lookup below can run after this handler returns.
            session.queue().submit(() -> findView(new ViewInstanceId(cmm.viewResourcePath, cmm.viewMountPath))
                .thenAccept(maybeView -> {
                    if (maybeView.isEmpty()) {
                        log.warnf("View \"%s\" not found. \"%s\" could not be invoked.", cmm.viewMountPath, methodName);
                        return;
                    }

                    // The component is found by its index path inside the view and cast to
                    // ComponentModel. Each missing piece logs a warning and stops.
                    Optional<ComponentModel> maybeComponent = maybeView.flatMap(viewModel -> viewModel.findChildByIndexLocation(cmm.componentAddressPath)).map(ComponentModel.class::cast);
                    if (maybeComponent.isEmpty()) {
                        log.warnf("Component \"%s\" not found. \"%s\" could not be invoked.", cmm.componentAddressPath, methodName);
                        return;
                    }

                    ComponentModel component = maybeComponent.get();
                    Optional<CustomMethodCollection.CustomMethod> maybeMethod = component.customMethods.get(cmm.name);
                    if (maybeMethod.isEmpty()) {
                        log.warnf("Custom method \"%s\" not found on \"%s\"", methodName, component.getQualifiedPath());
                        return;
                    }

                    CustomMethodCollection.CustomMethod customMethod = maybeMethod.get();

                    final String[] keywords = ArrayUtils.nullToEmpty(cmm.keywords);
                    // The component is argument zero, followed by the client values. For example,
                    // values [5, "a"] give pyArgs [component, 5, "a"] of length 3. A null values
                    // array gives just [component], and null keywords become an empty array.
                    final PyObject[] pyArgs = new PyObject[ArrayUtils.getLength(cmm.values) + 1];

                    pyArgs[0] = Py.java2py(component);

                    if (cmm.values != null) {
                        for (int i = 0; i < cmm.values.length; i++) {
                            pyArgs[i + 1] = Py.java2py(cmm.values[i]);
                        }
                    }

                    session.getPerspectiveContext().getExecutorService()
                        .submit(new ScriptRunner(component, customMethod.config.getSignature(), customMethod.config.script, pyArgs, keywords));
                }));
        }

        /**
         * The scope string decides which event manager receives the message: session, page or
         * view. Any other scope posts nothing.
         */
        private void onContextMenuMessage(MessageChannel channel, ContextMenuMsg contextMenuMsg) {
            String messageType = contextMenuMsg.type;
            String scope = contextMenuMsg.scope;
            PyObject payload = Py.java2py(contextMenuMsg.payload);

            UserScopeMessageEvent message = new UserScopeMessageEvent(messageType, payload);

            //notify session scripts
            if ("session".equals(scope)) {
                operateOnSession(session -> session.queue().submit(() ->
                    session.getEventManager().post(message)
                ));
            }

            //notify page scripts
            if ("page".equals(scope)) {
                operateOnPage(page -> page.session.queue().submit(() ->
                    page.getPageEventManager().post(message)
                ));
            }

            //notify view scripts
            if ("view".equals(scope)) {
                operateOnView(view -> view.getSession().queue().submit(() ->
                    view.getViewEventManager().post(message)
                ));
            }
        }

        /**
         * Looks the session up by id in the session monitor and falls back to the thread-bound
         * session. Throws IllegalStateException when this page's session is not running.
         */
        protected void operateOnSession(SessionOperator operation) {

            InternalSession newSession = null;
            UUID sessionUuid = session.getSession().getSessionId();

            if (sessionUuid != null) {
                Optional<InternalSession> foundSession =
                    getSession().getPerspectiveContext().getSessionMonitor().findSession(sessionUuid);

                if (foundSession.isPresent()) {
                    newSession = foundSession.get();
                }
            }

            if (newSession == null) {
                InternalSession threadSession = InternalSession.SESSION.get();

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
         * Looks the page up through the session by this page's id, then falls back to the
         * thread-bound PAGE. An empty id throws IllegalArgumentException, and a page that is not
         * running throws IllegalStateException.
         */
        protected void operateOnPage(PageOperator operation) {

            PageModel page = null;
            String pageId = Objects.requireNonNull(getPage()).getId();

            if (StringUtils.isNotEmpty(pageId)) {
                // Try to find the page via the session
                Optional<PageModel> foundPage = session.findPage(pageId);

                if (foundPage.isPresent())
                    page = foundPage.get();

                if (page == null) {
                    // Then try to find the page via a thread local object.
                    PageModel threadPage = PAGE.get();
                    if (threadPage != null)
                        page = threadPage;
                }

                if (!page.isRunning())
                    throw new IllegalStateException("Page is not running.");

                operation.operate(page);
            } else {
                throw new IllegalArgumentException("Page does not exist");
            }
        }

        // Operates on the first view of this page
        protected void operateOnView(ViewOperator operation) {
            // Takes the first entry of the getViews snapshot. The backing HashMap has no start
            // order, so which view comes first is not tied to when it started.
            List<ViewModel> viewModels = getViews();
            ViewModel view = viewModels.get(0).getView();

            if (!view.isRunning())
                throw new IllegalArgumentException("View is not running");

            operation.operate(view);
        }

        void onResyncViews(MessageChannel channel, ReSyncViewsMsg message) {
            log.infof("Client re-synchronizing.");
            session.queue().submit(() -> {
                // A pending missed update replaces the view reconciliation entirely. The client is
                // told about the update and the property sync restarts.
                if (missedProjectUpdate) { // if a project update was missed send the update even if we otherwise don't need to restart any views.
                    notifyOfMissedProjectUpdate();
                    syncManager.startup(); // still do a property update since we don't know what has changed while the client was away.
                    return; // we are done since we have notified the client of the update.
                }

                // Ids of the views the client reports as still running.
                Set<ViewInstanceId> runningOnClient = message.views.stream()
                    .map(ReSyncViewsMsg.RunningViewInfo::getId)
                    .collect(Collectors.toSet());

                synchronized (views) {
                    // Sets.difference returns a live view over views.keySet(). The copy is needed
                    // because the next line removes entries from that map.
                    Set<ViewInstanceId> noLongerRunning = Sets.difference(views.keySet(), runningOnClient)
                        .immutableCopy();

                    // For example, with server views {A, B, C} and client views {B, C, D}, A is
                    // shut down here, B and C are restarted below, and D is started fresh.
                    noLongerRunning.forEach(viewId -> views.remove(viewId).shutdown());

                    JsonObject viewStates = new JsonObject();
                    boolean isClientScope = session.scope() == SessionScope.Client;
                    // collecting view states to be able to send a single resync message
                    message.views.forEach(viewInfo -> {
                        ViewModel viewModel = views.get(viewInfo.getId());
                        if (viewModel != null) {
                            // Existing models are restarted with the inputs the client reports.
                            viewModel.restart(viewInfo.inputs);
                            // In client scope, a different birth date means the client has a different view instance,
                            // so send back its current view state
                            if (isClientScope && viewInfo.birthDate != viewModel.getBirthDate()) {
                                viewStates.add(viewInfo.getId().toString(), viewModel.getViewState());
                                viewModel.setBirthDate(viewInfo.birthDate);
                            }
                        } else {
                            startView(viewInfo.resourcePath, viewInfo.mountPath, viewInfo.birthDate, viewInfo.inputs);
                        }
                    });
                    // if we have client scoped view states to update
                    if (isClientScope && viewStates.size() > 0) {
                        // All client-scoped state differences go out in one resync message, and
                        // only when at least one was collected.
                        trySend(channel, ClientPropResyncMsg.PROTOCOL, viewStates);
                    }
                }
                // Sync restarts after reconciliation, whether or not any view state was sent.
                syncManager.startup();
            });
        }

        void onViewStart(ViewStartMsg message) {
            startView(message.resourcePath, message.mountPath, message.birthDate, message.params);
        }

        /**
         * The waiting list is registered before the config load begins, so findView calls arriving
         * meanwhile queue their callbacks. The continuation runs on the session queue inside the
         * page's MDC context.
         */
        void startView(String resourcePath, String mountPath, long birthDate, JsonObject params) {
            ViewInstanceId viewId = new ViewInstanceId(resourcePath, mountPath);

            log.debugf("View '%s' starting...", viewId);

            // A second start for the same id replaces the list, and callbacks already queued on
            // the old list are no longer reachable from the map.
            waitingForViewsToLoad.put(viewId, new LinkedList<>());

            CompletableFuture<Optional<ViewConfig>> viewConfigFuture =
                viewConfigLoader.apply(resourcePath);

            viewConfigFuture.thenAcceptAsync(config -> mdc(() -> {

                if (config.isPresent()) {
                    try {
                        ViewConfig viewConfig = config.get();

                        boolean isViewAuthorized = isViewAuthorized(viewId, viewConfig);
                        ViewModel newModel;
                        ViewModel oldModel;

                        // An authorized start creates, stamps and stores a new model. A denied
                        // start removes any model already stored under the id.
                        if (isViewAuthorized) {
                            newModel = session.createViewModel(PageModel.this, viewId, viewConfig, params);
                            // Records when this view was started/restarted
                            newModel.setBirthDate(birthDate);
                            // put returns the model previously stored under the same id. For
                            // example, when the same resource is started again at the same mount
                            // path, the old model is returned here and shut down next.
                            oldModel = views.put(viewId, newModel);
                        } else {
                            newModel = null;
                            oldModel = views.remove(viewId);
                        }

                        if (oldModel != null) {
                            // The old model is shut down before the new one starts, so the two
                            // never run together.
                            oldModel.shutdown();
                        }

                        if (newModel != null) {
                            newModel.startup();
                        }

                        List<Consumer<ViewModel>> callbacks = waitingForViewsToLoad.remove(viewId);

                        if (callbacks != null && !callbacks.isEmpty()) {
                            // Waiting callbacks receive newModel, which is null when access was
                            // denied.
                            callbacks.forEach(c -> c.accept(newModel));
                        }

                        if (!isViewAuthorized) {
                            //notify page
                            notifyViewAccessDenied(ImmutableSet.of(viewId));
                        }
                    } catch (Throwable ex) {
                        log.warnf("Unexpected error starting view \"%s\".", resourcePath, ex);
                    }
                } else {
                    log.warnf("View \"%s\" started on client, but not found in loaded project!", resourcePath);
                }

                // This removal also runs when the config was not found or startup threw, so no
                // caller waits on this id forever; any callbacks still pending then receive null.
                List<Consumer<ViewModel>> remaining = waitingForViewsToLoad.remove(viewId);
                if (remaining != null) {
                    remaining.forEach(c -> c.accept(null));
                }

            }), session.queue()::submit);
        }

        /**
         * Three outcomes: an already completed future with the stored model, a future completed
         * when a pending start finishes, or an already completed empty future when the id is
         * neither stored nor loading.
         */
        protected CompletableFuture<Optional<ViewModel>> findView(ViewInstanceId viewId) {
            ViewModel value = views.get(viewId);
            if (value != null)
                return CompletableFuture.completedFuture(Optional.of(value));
            else {
                List<Consumer<ViewModel>> pending = waitingForViewsToLoad.get(viewId);
                if (pending != null) {
                    CompletableFuture<Optional<ViewModel>> future = new CompletableFuture<>();
                    // ofNullable turns the null passed by a failed or denied start into an empty
                    // Optional.
                    pending.add(m -> future.complete(Optional.ofNullable(m)));
                    return future;
                } else {
                    return CompletableFuture.completedFuture(Optional.empty());
                }
            }
        }

        void onViewRestart(ViewStartMsg message) {
            // The lookup happens on the receiving thread, while the restart is queued on the
            // session queue within the MDC context.
            ViewInstanceId viewId = message.instanceId();
            ViewModel view = views.get(viewId);
            if (view != null) { // view could have already been stopped
                log.debugf("View '%s' re-starting...", viewId);
                session.queue().submit(mdcWrap(() -> view.restart(message.params)));
            } else {
                // A restart for an unknown id is only logged, and no new view is started.
                log.warnf("View '%s' restarted but missing from session.", viewId);
            }
        }

        void onViewStop(ViewStopMsg message) {
            ViewInstanceId viewId = message.instanceId();
            log.debugf("View '%s' stopping...", viewId);
            // Removed immediately, so later messages no longer find the view. Its shutdown runs on
            // the session queue.
            ViewModel view = views.remove(viewId);
            if (view != null) {
                session.queue().submit(mdcWrap(view::shutdown));
            }
        }

        void onPropSync(PropertySyncMsg message) {
            // Apply the property changes and events from the browser, then notify the sync manager.
            ExecutionQueue queue = session.queue();

            // Everything inside runs on the session queue, in order: session props, then page
            // props, then views, then events.
            queue.submit(mdcWrap(() -> {
                // Session properties
                JsonObject sessionPropsToSync = message.getSession();

                for (Map.Entry<String, JsonElement> sessionEntry : sessionPropsToSync.entrySet()) {
                    String path = sessionEntry.getKey();
                    // Each key must be a PropertyType name, since valueOf throws
                    // IllegalArgumentException for any other string.
                    PropertyType propertyType = PropertyType.valueOf(path);

                    session.getPropertyTreeOf(propertyType)
                        .writeAll(sessionEntry.getValue().getAsJsonObject(), Origin.Browser, this);
                }

                // Page properties
                JsonObject pagePropsToSync = message.getPage();
                for (Map.Entry<String, JsonElement> pageEntry : pagePropsToSync.entrySet()) {
                    String path = pageEntry.getKey();
                    PropertyType propertyType = PropertyType.valueOf(path);

                    // On a page, only the props type has a tree, because getPropertyTreeOf returns
                    // null for the others.
                    getPropertyTreeOf(propertyType)
                        .writeAll(pageEntry.getValue().getAsJsonObject(), Origin.Browser, this);
                }

                JsonObject viewsToSync = message.getViews();

                List<CompletableFuture<Void>> propSyncTasks = new ArrayList<>();
                for (Map.Entry<String, JsonElement> entry : viewsToSync.entrySet()) {
                    ViewInstanceId viewId = ViewInstanceId.fromString(entry.getKey());
                    // findView lets a sync for a view that is still starting wait until the start
                    // completes, and a missing view is only logged.
                    CompletableFuture<Void> propSyncFinished = findView(viewId)
                        .thenAccept(view -> {
                            if (view.isPresent()) {
                                view.get().onPropSync(entry.getValue().getAsJsonObject());
                            } else log.warnf("Received prop sync for missing view \"%s\"", viewId);
                        });

                    propSyncTasks.add(propSyncFinished);
                }

                List<EventFiredMsg> events = message.getEvents();

                if (events != null)
                    events.forEach(this::onEventFired);

                // The sync manager hears of the message only after every view sync future has
                // completed, and that notification is resubmitted onto the session queue.
                CompletableFuture.allOf(propSyncTasks.toArray(new CompletableFuture[0])).thenAcceptAsync(unused -> syncManager.onPropertySyncMessage(message), queue::submit);
            }));
        }

        private void onEventFired(EventFiredMsg message) {
            // Unlike view syncs, events use a direct lookup, so an event for a view still loading
            // is logged and dropped.
            ViewInstanceId viewId = ViewInstanceId.fromString(message.getView());
            ViewModel view = views.get(viewId);
            if (view != null) {
                view.onEventFired(message);
            } else {
                log.warnf("Received event for missing view \"%s\"", viewId);
            }
        }
    }

    @Nonnull
    @Override
    public AuditContext.Builder getAuditSnapshot() {
        // Extends the session's audit snapshot, adding a "page" segment holding this page's id to
        // the qualified path.
        AuditContext.Builder builder = Objects.requireNonNull(session)
            .getAuditSnapshot()
            .extendPath(qualifiedPath -> qualifiedPath.extend("page", id));
        return builder;
    }

}
