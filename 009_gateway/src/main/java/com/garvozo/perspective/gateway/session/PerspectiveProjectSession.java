/*
 * A project-scoped session that hands most of its work to a kernel object: the project, view
 * configs, tag, history, script and query managers, and auth. On top of that it runs a
 * gateway-side idle timeout and a five-second broadcast of last-active times to open pages. Four
 * triggers restart or stop those two timers: a new page, a client activity ping, a web auth status
 * change and a project update. Each trigger submits a task to the session queue, because the
 * methods that touch the timers call requireInQueue. Startup registers the project-cache listener
 * and the auth subscription, and shutdown runs the shutdown script, cancels both timers and
 * removes those registrations.
 */
package com.garvozo.perspective.gateway.session;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;
import com.garvozo.perspective.common.ImmutableQualifiedValue;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.IdleTimeoutProps;
import com.garvozo.perspective.common.config.PerspectiveProjectProps;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.PerspectiveProject;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.ViewInstanceId;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.cache.ProjectUpdatedEvent;
import com.garvozo.perspective.gateway.messages.lifecycle.ClientActivityMsg;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.model.ViewModel;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.script.ScriptRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;

/**
 * Every getKernel() call returns the kernel passed to the constructor, because the factory below
 * always hands back that same instance.
 */
public class PerspectiveProjectSession extends AbstractSession<SecuredPerspectiveProjectSession> {

    /**
     * Extra time, in milliseconds, added on top of the configured idle minutes before the gateway-side idle
     * timeout fires.
     */
    private static final long IDLE_BUFFER = 5000L;

    /** Last activity time reported by the client. A value of -1 means no activity has been received. */
    private volatile long lastActiveTime = -1;

    /**
     * Gateway time of when the last client activity ping was processed.
     */
    private volatile long lastActiveServerTimestamp = System.currentTimeMillis();

    /** Future for scheduled session timeout based on the inactivity timeout. */
    private volatile ScheduledFuture<?> scheduledFuture;

    /** Task for broadcasting gateway's time */
    private volatile ScheduledFuture<?> gatewayTimeFuture;
    /**
     * Registered on the project cache event bus in onStartup and unregistered in onShutdown.
     */
    private final ProjectCacheListener projectCacheListener = new ProjectCacheListener();


    /**
     * Stays null until onStartup assigns it, which is why onShutdown wraps it in
     * Optional.ofNullable before unsubscribing.
     */
    private EventManager.Subscription webAuthStatusChangeSubscription;

    /**
     * Idle enable state of the most recently processed {@link ProjectUpdatedEvent}.
     */
    private final AtomicBoolean idleEnabled = new AtomicBoolean(false);

    /**
     * The kernel is wrapped in a factory so the superclass gets this exact instance rather than
     * building one from the redundancy listener supplier.
     */
    PerspectiveProjectSession(SecuredPerspectiveProjectSession kernel) {
        super(new SessionKernelFactoryImpl(kernel));
    }

    @Override
    public CompletableFuture<Optional<ViewConfig>> findViewConfig(String viewPath) {
        return getKernel().findViewConfig(viewPath);
    }

    @Nonnull
    @Override
    public PerspectiveProject getProject() {
        return getKernel().getProject();
    }

    @Override
    public ViewModel createViewModel(PageModel group, ViewInstanceId id, ViewConfig config, JsonObject params) {
        return getKernel().createViewModel(group, id, config, params);
    }

    @Override
    public TagManager getTagManager() {
        return getKernel().getTagManager();
    }

    @Override
    public TagHistoryManager getTagHistoryManager() {
        return getKernel().getTagHistoryManager();
    }

    @Override
    public ScriptManager getScriptManager() {
        return getKernel().getScriptManager();
    }

    @Override
    public NamedQueryManager getNamedQueryManager() {
        return getKernel().getNamedQueryManager();
    }

    @Override
    public long getPageTimeout() {
        // Returns seconds, not milliseconds. The mobile or desktop value is chosen by whether the
        // session collection reports a valid mobile client.
        PerspectiveProjectProps props = getProject().projectConfig.props;
        return getSessionCollection().isValidMobile()
                ? props.mobilePageTimeoutSeconds
                : props.desktopPageTimeoutSeconds;
    }

    @Nonnull
    @Override
    public WebAuthStatus getWebAuthStatus() {
        return getKernel().getWebAuthStatus();
    }

    @Nonnull
    @Override
    MessageProtocolDispatcher initHandlers() {
        // The returned dispatcher routes the "update-project" and "client-activity" messages to
        // the Handlers methods below.
        return new Handlers(getGson(), getLogger());
    }

    @Override
    protected void maybeScheduleReaper() {
        // A reaper is scheduled only while no page is open. After context.getSessionTimeout()
        // milliseconds it re-checks on the session queue, so the check is ordered with page opens
        // and closes. If a page was opened in the meantime, or the session has stopped, the
        // session is left alone.
        if (pages.isEmpty()) {
            PerspectiveContext context = getPerspectiveContext();
            context.getScheduler().schedule(() -> {
                    // Re-check the state from within the queue.
                    queue().submit(() -> {
                            if (isRunning()) {
                                if (pages.isEmpty()) {
                                    // No page has been opened since; time out the session.
                                    getSessionCollection().timeoutSession((InternalSession) getKernel());
                                }
                            }
                        });
                },
                context.getSessionTimeout(),
                TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The event arrives off the queue, so all timer work is submitted to it. When idle timeout is
     * enabled, both timers are cancelled before they restart, which keeps at most one broadcast
     * chain and one pending timeout. The restart uses the current gateway time as the last active
     * time. When idle timeout is disabled, both timers are only cancelled.
     */
    private void onWebAuthStatusChange(@Nonnull Session.WebAuthStatusChangeEvent event) {
        if (isIdleTimeoutEnabled()) {
            queue().submit(() -> {
                clearGatewayTime();
                clearTimeout();

                sendGatewayTime();
                scheduleIdleTimeout(System.currentTimeMillis());
                updateLastActivityTime();
            });
        } else {
            queue().submit(() -> {
                clearGatewayTime();
                clearTimeout();
            });
        }
    }

    /**
     * On startup, run the startup script if there is one, subscribe to {@link ProjectUpdatedEvent} handling and
     * listen for web auth status changes.
     */
    @Override
    protected void onStartup() {
        // Must already be on the session queue, like onShutdown.
        queue().requireInQueue();

        super.onStartupInternal();

        String startupScript = getProject().systemEvents.getStartupScript();
        if (StringUtils.isNotBlank(startupScript)) {
            // Submitted to the executor service, so onStartup returns without waiting for the
            // script and the queue is not held while it runs.
            getPerspectiveContext().getExecutorService()
                    .submit(new ScriptRunner(
                            this,
                            "onStartup(session)",
                            startupScript,
                            Py.java2py(this)));
        }

        PerspectiveContext context = getPerspectiveContext();
        context.getProjectCache().getEventBus().register(projectCacheListener);

        // Reschedule idle handling whenever the web auth status changes
        webAuthStatusChangeSubscription = getEventManager().subscribe(Session.WebAuthStatusChangeEvent.class, this::onWebAuthStatusChange);
    }

    @Override
    protected void onShutdown() {
        queue().requireInQueue();

        String shutdownScript = getProject().systemEvents.getShutdownScript();
        if (StringUtils.isNotBlank(shutdownScript)) {
            getPerspectiveContext().getExecutorService()
                    .submit(new ScriptRunner(
                            this,
                            "onShutdown(session)",
                            shutdownScript,
                            Py.java2py(this)));
        }

        // Both timers are cancelled while still on the queue, which clearTimeout and
        // clearGatewayTime require.
        clearTimeout();
        clearGatewayTime();

        Optional.ofNullable(webAuthStatusChangeSubscription)
            .ifPresent(EventManager.Subscription::unsubscribe);

        // Guava's EventBus.unregister throws IllegalArgumentException for a listener that is not
        // registered. The error is logged and shutdown still reaches onShutdownInternal.
        try {
            getPerspectiveContext().getProjectCache().getEventBus().unregister(projectCacheListener);
        } catch (IllegalArgumentException e) {
            getLogger().error("Failed unregistering from project cache listener during shutdown", e);
        }

        super.onShutdownInternal();
    }

    @Override
    PerspectiveSessionInfo getSessionInfoInternal() {
        return PerspectiveSessionInfo.fromProjectSession(this);
    }

    @Override
    public void onSessionInit(JsonObject sessionInitResponse) {
        // The key is added only when the kernel has an update pending. Otherwise the response
        // carries no "pendingUpdate" key at all.
        if (getKernel().pendingUpdate) {
            sessionInitResponse.add("pendingUpdate", new JsonPrimitive(true));
        }
    }

    /**
     * Self-rescheduling broadcast loop. Once isRunning() is false the method does nothing, so no
     * further call is scheduled and the chain ends.
     */
    protected void sendGatewayTime() {
        if (isRunning()) {
            Collection<PageModel> pageCollection;

            // grab a copy we can iterate on safely later
            synchronized (pages) {
                // The copy is taken under the pages lock so the executor task can iterate it while
                // pages are added or removed.
                pageCollection = new ArrayList<>(pages.values());
            }

            PerspectiveContext context = getPerspectiveContext();

            // Idle window in milliseconds, without IDLE_BUFFER. For example, idleMinutes = 10
            // gives 10 * 1000 * 60 = 600000.
            long idleTime = (getProject().projectConfig.idleProps.idleMinutes * 1000L * 60L);

            // Broadcast off the queue, then schedule the next broadcast
            context.getExecutorService().submit(() -> {
                // Each page receives the client's last active time (which may still be -1), the
                // idle window, and the gateway time of the last processed ping.
                pageCollection.forEach(p -> p.sendGatewayLastActiveTime(lastActiveTime, idleTime, lastActiveServerTimestamp));

                // The next call is scheduled only after this broadcast finishes, so calls are
                // about five seconds apart plus the send time. clearGatewayTime can cancel only
                // the future stored here most recently.
                gatewayTimeFuture = context.getScheduler().schedule(this::sendGatewayTime, 5L, TimeUnit.SECONDS);
            });
        }
    }

    /* ******************************************* API Access ********************************************************/

    @Override
    public Optional<String> logout(@Nullable String message) {
        return getKernel().logout(message);
    }

    @Override
    public void onLoginResponse(WebAuthResponseContext webAuthResponseContext) {
        getKernel().onLoginResponse(webAuthResponseContext);
    }

    @Override
    public void onLogoutResponse(WebAuthResponseContext webAuthResponseContext) {
        getKernel().onLogoutResponse(webAuthResponseContext);
    }

    void updateUserSessionProps(@Nonnull WebAuthStatus webAuthStatus) {
        queue().requireInQueue();

        // Set the authentication status via the property "session.props.auth".
        PropertyTree sessionProps = props.get(PropertyType.props);

        if (sessionProps != null) {
            // If the session has no props tree, the auth value is not written anywhere.
            sessionProps.write("auth", getAuthSessionProp(webAuthStatus), Origin.Session, this);
        }
    }

    @Nonnull
    @Override
    public PropertyReference createPropertyReference(String referencePath,
                                                     Consumer<PropertyTreeChangeEvent> subscriber,
                                                     Set<Origin> acceptableOrigins) {
        return getKernel().createPropertyReference(referencePath, subscriber, acceptableOrigins);
    }

    /**
     * Returns the last received activity time from the client. A value of -1 implies that no activity has been received.
     */
    public long getLastActiveTime() {
        return lastActiveTime;
    }

    /**
     * Notes when the last activity occurred and reschedules the timeout for the session
     */
    private void scheduleIdleTimeout(long lastActiveTime) {
        queue().requireInQueue();
        // Stores the time reported by the client, but the delay below is counted from now, not
        // from that time.
        this.lastActiveTime = lastActiveTime;
        // For example, 10 idle minutes gives 600000 + 5000 = 605000 ms. The previous
        // scheduledFuture is overwritten without being cancelled, so every caller here runs
        // clearTimeout first.
        long idleTime = (getProject().projectConfig.idleProps.idleMinutes * 1000L * 60L) + IDLE_BUFFER;

        // The scheduler fires off the queue, so idleTimeout is re-submitted to the queue to
        // satisfy its requireInQueue check.
        this.scheduledFuture = getPerspectiveContext().getScheduler().schedule(() -> queue().submit(this::idleTimeout), idleTime, TimeUnit.MILLISECONDS);
    }

    private void updateLastActivityTime() {
        PropertyTree sessionProps = getSession().getPropertyTreeOf(PropertyType.props);
        if (sessionProps != null) {
            // Stamps the gateway's current time, not the client's reported time. Every caller in
            // this class submits this method to the queue.
            sessionProps.write("lastActivity", new ImmutableQualifiedValue(new Date()), Origin.Session, this);
        }
    }

    @Override
    public void closePage(String pageId) {
        super.closePage(pageId);

        // If the last page has just closed, both timers are stopped, so no broadcast goes out and
        // no idle timeout fires while the session has no pages.
        queue().submit(() -> {
            if (isRunning()) {
                if (pages.isEmpty()) {
                    clearTimeout();
                    clearGatewayTime();
                }
            }
        });
    }

    boolean isIdleTimeoutEnabled(IdleTimeoutProps idleTimeoutProps) {
        // True only when the project flag is on and, for the UserLogout action, the user is
        // authenticated. For example, UserLogout with an unauthenticated user gives false, while
        // CloseSession with an unauthenticated user gives true.
        return idleTimeoutProps.isIdleTimeoutEnabled && (idleTimeoutProps.timeoutAction !=
                IdleTimeoutProps.InactivityTimeoutAction.UserLogout || getWebAuthStatus().isAuthenticated());
    }

    boolean isIdleTimeoutEnabled() {
        IdleTimeoutProps idleTimeoutProps = getProject().projectConfig.idleProps;
        return isIdleTimeoutEnabled(idleTimeoutProps);
    }

    @Nonnull
    @Override
    protected PageModel newPage(@Nonnull String pageId) {
        // This cancels and re-schedules the gateway time that is broadcast
        if (isIdleTimeoutEnabled()) {
            // Opening a page counts as activity: both timers restart from the current gateway
            // time.
            queue().submit(() -> {
                clearGatewayTime();
                clearTimeout();
                sendGatewayTime();
                scheduleIdleTimeout(System.currentTimeMillis());
                updateLastActivityTime();
            });
        } else {
            // With idle timeout off, only the session's lastActivity prop is refreshed.
            queue().submit(this::updateLastActivityTime);
        }

        return super.newPage(pageId);
    }

    private void idleTimeout() {
        queue().requireInQueue();

        IdleTimeoutProps.InactivityTimeoutAction action = getProject().projectConfig.idleProps.timeoutAction;

        // CloseSession closes the session in a separate queue task. Any other action logs the user
        // out at once, still on the queue.
        if (action == IdleTimeoutProps.InactivityTimeoutAction.CloseSession) {
            getLogger().debug("Session idle timeout reached. Closing session.");
            queue().submit(() -> close(getSessionClosedMessage()));
        } else {
            getLogger().debug("Session idle timeout reached. Logging out session.");
            logout(null);
        }
    }

    private void clearTimeout() {
        queue().requireInQueue();

        if (scheduledFuture != null) {
            // cancel(false) does not interrupt a task that is already running. It only stops one
            // that has not started.
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
    }

    private void clearGatewayTime() {
        queue().requireInQueue();

        if (gatewayTimeFuture != null) {
            gatewayTimeFuture.cancel(false);
            gatewayTimeFuture = null;
        }
    }

    @Override
    public void destroySession() {
        getKernel().destroySession();
    }

    @Override
    public void close(@Nullable String message) {
        getKernel().close(message);
    }

    /**
     * Guava calls this listener on the event bus's thread, which is why the timer work is
     * submitted to the queue. It compares only the raw project flag, not the auth-aware check.
     * Because idleEnabled starts at false, the first update with the flag on and pages open
     * restarts the timers. Updates that leave the flag unchanged, or arrive when no page is open,
     * only refresh lastActivity.
     */
    private class ProjectCacheListener {
        @Subscribe
        public void projectUpdated(ProjectUpdatedEvent e) {
            boolean newIdleEnabled = e.project.projectConfig.idleProps.isIdleTimeoutEnabled;

            Collection<PageModel> pageCollection;
            // grab a copy we can iterate on safely later
            synchronized (pages) {
                pageCollection = new ArrayList<>(pages.values());
            }
            // getAndSet records the new flag and returns the old one in a single atomic step, so
            // each flip is seen by exactly one event.
            boolean oldIdleEnabled = idleEnabled.getAndSet(newIdleEnabled);

            if (oldIdleEnabled != newIdleEnabled && !pageCollection.isEmpty()) {
                // The full check runs here, so turning the flag on for a UserLogout project with
                // an unauthenticated user stops the timers instead of starting them.
                if (PerspectiveProjectSession.this.isIdleTimeoutEnabled(e.project.projectConfig.idleProps)) {
                    queue().submit(() -> {
                        clearGatewayTime();
                        clearTimeout();
                        sendGatewayTime();
                        scheduleIdleTimeout(System.currentTimeMillis());
                        updateLastActivityTime();
                    });
                } else {
                    queue().submit(() -> {
                        clearGatewayTime();
                        clearTimeout();
                    });
                }
            } else {
                queue().submit(PerspectiveProjectSession.this::updateLastActivityTime);
            }
        }
    }

    class Handlers extends MessageProtocolDispatcher {

        Handlers(Gson gson, LoggerEx log) {
            super(gson, log);

            register("update-project", (channel, message) -> updateProject(), Void.class);
            register("client-activity", (channel, message) -> activityPing(message), ClientActivityMsg.class);
        }

        void updateProject() {
            SecuredPerspectiveProjectSession delegate = getKernel();

            if (delegate.pendingUpdate) {
                // The project swap runs on the session queue. Requests that arrive with no update
                // pending are only logged.
                queue().submit(delegate::updateProject);
            } else {
                PerspectiveProjectSession.this.getLogger().debug("Client wanted to update, but no update pending.");
            }
        }

        /**
         * Handles a client activity ping by rescheduling the idle timeout when it is enabled.
         */
        void activityPing(ClientActivityMsg message) {
            // Called on the dispatcher's thread, outside the queue.
            boolean enabled = isIdleTimeoutEnabled();

            // Reschedules only when idle timeout is enabled and the previous ping was processed in
            // an earlier millisecond. A second ping in the same millisecond only refreshes
            // lastActivity.
            if (lastActiveServerTimestamp < System.currentTimeMillis() && enabled) {
                queue().submit(() -> {
                    clearTimeout();
                    // The client's lastActiveTime becomes the stored value that the broadcasts
                    // send to the pages.
                    scheduleIdleTimeout(message.lastActiveTime);
                    updateLastActivityTime();
                });
            } else {
                queue().submit(PerspectiveProjectSession.this::updateLastActivityTime);
            }

            // Updated in both branches, after the queue task has been submitted rather than after
            // it runs.
            lastActiveServerTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Ignores the RedundancyStateListener supplier and returns the one kernel it was built with on
     * every create call.
     */
    private static class SessionKernelFactoryImpl implements SessionKernelFactory<SecuredPerspectiveProjectSession> {
        private final SecuredPerspectiveProjectSession kernel;

        private SessionKernelFactoryImpl(final SecuredPerspectiveProjectSession kernel) {
            this.kernel = kernel;
        }

        @Override
        public SecuredPerspectiveProjectSession create(Supplier<RedundancyStateListener> ignored) {
            return kernel;
        }
    }
}
