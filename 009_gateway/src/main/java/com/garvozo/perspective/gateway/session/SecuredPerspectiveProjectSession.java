/*
 * Keeps a Perspective project session behind web authentication. It builds a WebAuthSession for
 * the project's identity provider and recomputes a WebAuthStatus each time the auth context
 * changes. Only while that status is authorized does it hold a PerspectiveProjectSession delegate,
 * and most page, message and binding calls are forwarded to it. Project cache, license, web auth
 * and scheduler callbacks arrive on other threads and are resubmitted to the session queue before
 * they touch this state. Startup registers listeners and creates the web auth session before the
 * first status evaluation, and shutdown unregisters them again. While unauthorized, the delegate
 * is dropped, pages closed by a logout are remembered for a minute, and a timeout ends the session
 * if it stays idle too long.
 */
package com.garvozo.perspective.gateway.session;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableCollection;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.db.namedquery.SecuredNamedQueryManager;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSession;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSessionChangeEvent;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSessionContext;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchEvent;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchHandler;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.PerspectiveProjectProps;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.mobile.MobileDataHelper;
import com.garvozo.perspective.common.mobile.MobileDataType;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.PerspectiveProject;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.ViewInstanceId;
import com.garvozo.perspective.gateway.api.WebAuthDiagnostics;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.binding.PerspectiveTagReferenceLocation;
import com.garvozo.perspective.gateway.cache.ProjectDeletedEvent;
import com.garvozo.perspective.gateway.cache.ProjectRebuiltEvent;
import com.garvozo.perspective.gateway.cache.ProjectUpdatedEvent;
import com.garvozo.perspective.gateway.config.ProjectConfig;
import com.garvozo.perspective.gateway.event.LicenseStateChangeEvent;
import com.garvozo.perspective.gateway.event.MobileDataSubmissionEvent;
import com.garvozo.perspective.gateway.messages.lifecycle.ProjectUpdateReadyMsg;
import com.garvozo.perspective.gateway.model.MessageChannel;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.model.ViewModel;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.script.ScriptRunner;

import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyObject;

public class SecuredPerspectiveProjectSession extends SessionKernelWrapper<SecuredPerspectiveProjectSession.SessionKernelImpl>
        implements SessionMessageDispatchHandler {

    /**
     * Action name passed to audit each time onWebAuthSessionContextChangeInternal gets past its
     * no-change check and records the new status.
     */
    private static final String AUDIT_ACTION_NAME = "Web Auth Status Change";

    /**
     * Registered on the project cache event bus first thing in onStartupInternal, and unregistered
     * last in onShutdownInternal.
     */
    private final ProjectCacheListener projectCacheListener;
    /**
     * Registered on the Perspective context event bus during startup; shutdown unregisters it only
     * when a web auth session was created.
     */
    private final LicenseStateListener licenseListener;
    /**
     * Assigned during startup and unsubscribed on shutdown; it stays null if startup stops
     * earlier, which is why shutdown wraps it in Optional.ofNullable.
     */
    private EventManager.Subscription mobileDataSubscription;

    /**
     * One instance is shared by every WebAuthSession this wrapper creates, so updateProject can
     * register it on a new session's bus and unregister the same object from the old one.
     */
    private final WebAuthSessionListener webAuthSessionListener;
    /**
     * Mobile data handler scripts are submitted to this queue instead of straight to the executor;
     * it is built on the context's executor service in the constructor.
     */
    private final ExecutionQueue mobileDataItemQueue;

    {
        // These listeners are created in an instance initializer, so they exist before the
        // constructor body and before anything registers them.
        projectCacheListener = new ProjectCacheListener();
        licenseListener = new LicenseStateListener();
        webAuthSessionListener = new WebAuthSessionListener();
    }

    /**
     * Set to true when a project update arrives, and cleared by updateProject only after an
     * authorized session has applied the new session props; volatile so other threads see the
     * latest value.
     */
    volatile boolean pendingUpdate = false;

    /**
     * Initialized during {@link #onStartupInternal()}.
     */
    private volatile @Nullable PerspectiveProject project;

    /**
     * Initialized during {@link #onStartupInternal()}.
     */
    private volatile @Nullable WebAuthSession webAuthSession;

    /**
     * Initialized after {@link #onStartupInternal()} when the {@link #webAuthStatus} indicates that authorization has been
     * established with this session.
     */
    private volatile @Nullable PerspectiveProjectSession delegate;

    /**
     * Updated whenever the web auth session context changes.
     */
    private volatile @Nonnull WebAuthStatus webAuthStatus;

    /**
     * Set by {@link #scheduleTimeout()} when the {@link WebAuthStatus} indicates that authorization has
     * NOT been established with this session.
     */
    private @Nullable ScheduledFuture<?> timeout;

    /**
     * A cache mapping page id to the logout message of pages that were closed because of a logout.
     */
    private final Cache<String, String> loggedOutPages = CacheBuilder.newBuilder()
        .expireAfterWrite(1, TimeUnit.MINUTES)
        .build();

    /**
     * @param projectName the project name with which this session is tied.
     */
    SecuredPerspectiveProjectSession(PerspectiveSessionCollection sessionCollection, String projectName) {
        // The kernel factory handed to the wrapper builds SessionKernelImpl instances for this
        // project.
        super(new SessionKernelFactoryImpl(sessionCollection, projectName));
        // Mobile handler scripts run on the same executor service as the rest of the Perspective
        // context.
        mobileDataItemQueue = new ExecutionQueue(sessionCollection.getContext().getExecutorService());
        // Starts from a default, empty status; the first evaluation in onStartupInternal diffs
        // against it, so only differences from these defaults start a delegate or schedule a
        // timeout.
        webAuthStatus = WebAuthStatus.builder().build();
    }

    /**
     * Supplies the wrapper with a kernel bound to the session collection, the project name and a
     * redundancy state listener.
     */
    static class SessionKernelFactoryImpl extends AbstractSessionKernelFactory<SessionKernelImpl> {
        private SessionKernelFactoryImpl(PerspectiveSessionCollection sessionCollection, String projectName) {
            super(sessionCollection, projectName);
        }

        @Override
        SessionKernelImpl create(
            PerspectiveSessionCollection sessionCollection,
            String projectName,
            RedundancyStateListener redundancyStateListener
        ) {
            // Each call builds a fresh kernel; the factory adds no state of its own.
            return new SessionKernelImpl(sessionCollection, projectName, redundancyStateListener);
        }
    }

    /**
     * Kernel whose only addition is a logger tagged with the project name.
     */
    static class SessionKernelImpl extends AbstractSessionKernel {
        private SessionKernelImpl(
            PerspectiveSessionCollection sessionCollection,
            String projectName,
            RedundancyStateListener redundancyStateListener
        ) {
            super(sessionCollection, projectName, redundancyStateListener);
        }

        @Override
        LoggerEx createLogger() {
            // Every line from this logger carries a session-project MDC entry set to the project
            // name, under the logger name perspective.ClientSession.
            return LoggerEx.newBuilder().mdcContext("session-project", getProjectName()).build("perspective.ClientSession");
        }
    }

    @Override
    // ThreadSafe
    protected void broadcast(String protocol, String payload) {
        // Without a delegate (the session is not authorized), the broadcast is dropped with no
        // error.
        getDelegate().ifPresent(del -> del.broadcast(protocol, payload));
    }

    @Override
    public List<String> handleMessage(SessionMessageDispatchEvent event) {
        // Status line returned to the dispatcher, for example type=Session,sessionId=<id>,<event
        // text>, with a sendStatus suffix added below.
        String recipientMessage = "type=Session,sessionId=" + getSessionId() + "," + event.toString();
        // The message must name this session's project and pass every filter in isRecipient;
        // otherwise an empty list reports that this session was skipped.
        boolean skipFilterNotMatched = (!getProjectName().equals(event.getProject()) || !this.isRecipient(event));
        if (skipFilterNotMatched) {
            getLogger().debug(recipientMessage + ",sendStatus=SKIPPED:Filter requirements not met");
            return Collections.emptyList();
        } else {
            getLogger().tracef("Message received by Session Message handler with value [%s]", event.toString());
        }
        // Handler scripts come from the project held in the project field, so a Notify-mode update
        // that has not been applied yet still runs the old scripts.
        SystemEventsConfig eventConfig = project.systemEvents;
        if (eventConfig != null && !eventConfig.getMessageHandlerScripts().isEmpty()) {
            // Each enabled handler whose name equals the event's handler name becomes a
            // ScriptRunner on the context executor, with the delegate converted to Python as the
            // session argument and the message payload as the payload.
            eventConfig.getMessageHandlerScripts().entrySet().stream()
                .filter(e -> e.getKey().isEnabled() && e.getKey().getName().equals(event.getMessageHandler()))
                .map(e -> new ScriptRunner(
                    this,
                    "handleMessage(session, payload)",
                    e.getValue(),
                    Py.java2py(delegate),
                    event.getMessagePayload()) {
                        @Override
                        protected @Nonnull PerspectiveTagReferenceLocation getTagReferencePath() {
                            // Tag references made inside the script are attributed to the
                            // message-handler system event with the handler's name.
                            return PerspectiveTagReferenceLocation.systemEvent(SecuredPerspectiveProjectSession.this,
                                    "message-handler", e.getKey().getName());
                        }
                    }).forEach(getPerspectiveContext().getExecutorService()::submit);
        }
        // SENT means the filters passed; it is appended even when no handler script matched or
        // ran.
        recipientMessage = recipientMessage + ",sendStatus=SENT";
        return Collections.singletonList(recipientMessage);
    }

    // Checks the session id, user, host name and role filters of the message against this session.
    private boolean isRecipient(SessionMessageDispatchEvent event) {
        // Starts as true; each filter below can only clear it, never set it back.
        boolean isRecipient = true;
        // clientSessionId takes precedence; sessionId is used only when clientSessionId is
        // missing. Example: {sessionId=X} filters on X, while {clientSessionId=Y, sessionId=X}
        // filters on Y.
        String clientId = (String) event.getFilterParams()
            .getOrDefault("clientSessionId", event.getFilterParams().get("sessionId"));
        // A blank or missing id means the message is not filtered by session.
        if (StringUtils.isNotBlank(clientId)) {
            UUID idParam = null;
            try {
                // An id that is not a valid UUID is logged at debug level and excludes this
                // session, rather than failing the dispatch.
                idParam = UUID.fromString(clientId);
            } catch (Exception e) {
                getLogger().debugf("Invalid session id %s received", clientId);
                isRecipient = false;
            }
            if (idParam != null && !idParam.equals(getSessionId())) {
                isRecipient = false;
            }
        }

        // Null when no user is logged in; the user and role filters below both treat that case as
        // not matching.
        @Nullable WebAuthUser user = getWebAuthStatus().getUser().orElse(null);
        String userParam = event.getFilterParams().getProperty("user");
        // An unauthenticated session is compared as an empty user name, so any non-empty user
        // filter excludes it.
        if (isRecipient && userParam != null && !userParam.isEmpty()
                && !userParam.equals(user == null ? "" : user.getUserName())) {
            isRecipient = false;
        }

        String hostName = event.getFilterParams().getProperty("hostName");
        // Compared with the remote host recorded by the session collection; an empty or missing
        // filter matches any host.
        if (hostName != null && !hostName.isEmpty() && !hostName.equals(getSessionCollection().getRemoteHost())) {
            isRecipient = false;
        }

        String userRole = event.getFilterParams().getProperty("hasRole");
        // A role filter needs an authenticated user whose roles contain that exact string.
        if (isRecipient && userRole != null && !userRole.isEmpty()
                && (user == null || !user.getRoles().contains(userRole))) {
            isRecipient = false;
        }
        return isRecipient;
    }

    /**
     * Each handler checks the event's project name on the bus thread and acts only after hopping
     * onto the session queue.
     */
    private class ProjectCacheListener {
        @Subscribe
        public void projectDeleted(ProjectDeletedEvent e) {
            if (StringUtils.equals(getProjectName(), e.projectName)) {
                getLogger().debug("Destroying this session. Reason: project deleted.");
                // Destruction runs on the session queue, not on the event bus thread that
                // delivered the event.
                queue().submit(SecuredPerspectiveProjectSession.this::destroySession);
            }
        }

        private void projectUpdatedInternal(@Nonnull ProjectUpdatedEvent e) {
            // Reads and writes delegate, project and pendingUpdate, so it must run on the session
            // queue.
            queue().requireInQueue();
            ProjectConfig projectConfig = e.project.projectConfig;

            // Set before the mode check: Notify mode leaves it true until the client triggers an
            // update, and Instant mode clears it through updateProject when the session is
            // authorized.
            pendingUpdate = true;
            // In Notify mode the project is not reloaded here; clients are only told that an
            // update is ready, with its author, time, message and timeout.
            if (projectConfig.props.updateMode == PerspectiveProjectProps.UpdateMode.Notify) {
                getLogger().debug("Session received project updated, updateMode==Notify");
                ProjectUpdateReadyMsg message = new ProjectUpdateReadyMsg();
                // A blank or missing author is reported as n/a.
                message.lastModifiedBy = StringUtils.defaultIfBlank(projectConfig.lastModifiedBy, "n/a");
                message.lastModified = projectConfig.lastModified;
                message.updateMessage = projectConfig.props.updateMessage;
                message.updateTimeout = projectConfig.props.updateTimeout;

                // With no delegate nothing is broadcast, but pendingUpdate stays true.
                if (delegate != null) {
                    delegate.broadcast("project-update-ready", getGson().toJson(message));
                }
            } else {
                getLogger().debug("Session received project updated, updateMode==Instant");
                updateProject();
            }
        }

        /**
         * A rebuild replaces the project right away and closes every page of the delegate; a
         * session with no delegate only picks up the new project.
         */
        private void projectRebuiltInternal(@Nonnull ProjectRebuiltEvent e) {
            queue().requireInQueue();
            getLogger().debug("Session received project rebuilt indication - closing all pages.");
            project = e.project;
            if (delegate != null) {
                delegate.forEachPage(page -> {
                    delegate.closePage(page.getId());
                });
            }
        }

        @Subscribe
        public void projectUpdated(ProjectUpdatedEvent e) {
            // Events for other projects on the shared bus are ignored.
            if (StringUtils.equals(getProjectName(), e.project.name)) {
                queue().submit(() -> projectUpdatedInternal(e));
            }
        }

        @Subscribe
        public void projectRebuilt(ProjectRebuiltEvent e) {
            // Same project-name filter as projectUpdated, then queued so the rebuild runs on the
            // session queue.
            if (StringUtils.equals(getProjectName(), e.project.name)) {
                queue().submit(() -> projectRebuiltInternal(e));
            }
        }
    }

    /**
     * Exception raised by every forwarding method that needs an authorized delegate when none is
     * present.
     */
    private static IllegalStateException delegateNotSet() {
        return new IllegalStateException("Delegate is not set");
    }

    private Optional<PerspectiveProjectSession> getDelegate() {
        // The delegate is read once into the Optional, so a single call sees a consistent value
        // even if another step swaps the field.
        return Optional.ofNullable(delegate);
    }

    @Override
    // ThreadSafe
    public @Nonnull PerspectiveProject getProject() {
        // Falls back to the project of the session kernel until the project has been loaded.
        return Optional.ofNullable(project).orElseGet(super::getProject);
    }

    // ThreadSafe
    // This implementation can be accessed by any thread and will not block.
    private PerspectiveSessionInfo getProxiedSessionInfo() {
        // Builds session info from this wrapper itself, used while no delegate exists.
        return PerspectiveSessionInfo.fromSecuredProjectSession(this);
    }

    @Override
    PerspectiveSessionInfo getSessionInfoInternal() {
        // An authorized session reports its delegate's info; otherwise info is built from the
        // wrapper, so callers always get a value.
        return getDelegate()
            .map(PerspectiveProjectSession::getSessionInfoInternal)
            .orElseGet(this::getProxiedSessionInfo);
    }

    @Override
    // SessionQueue
    public void notifyConnected(MessageChannel channel) {
        // Channels can only connect through an authorized delegate; otherwise this throws
        // IllegalStateException.
        getDelegate().orElseThrow(SecuredPerspectiveProjectSession::delegateNotSet).notifyConnected(channel);
    }

    @Override
    // SessionQueue
    public void notifyDisconnected(MessageChannel channel) {
        // A disconnect without a delegate is accepted if the channel is already closed, since the
        // delegate may have been shut down first; an open channel with no delegate throws.
        Optional<PerspectiveProjectSession> optDelegate = getDelegate();
        if (optDelegate.isPresent()) {
            PerspectiveProjectSession delegate = optDelegate.get();
            delegate.notifyDisconnected(channel);
        } else if (!channel.isClosed()) {
            throw delegateNotSet();
        }
    }

    @Override
    // SessionQueue (called by channel/message queues)
    public void receive(MessageChannel channel, String protocol, Reader payload) {
        // Inbound messages need a delegate, so a message arriving while unauthorized throws
        // IllegalStateException.
        getDelegate().orElseThrow(SecuredPerspectiveProjectSession::delegateNotSet).receive(channel, protocol, payload);
    }

    @Override
    // SessionQueue (called by channel to resolve attachment)
    public PageModel getOrCreatePage(String pageId) {
        // Unlike findPage, creating a page requires a delegate.
        return getDelegate().orElseThrow(SecuredPerspectiveProjectSession::delegateNotSet).getOrCreatePage(pageId);
    }

    @Override
    // SessionQueue (called by channel/message queues, including tag binding events)
    public Optional<PageModel> findPage(String pageId) {
        // This will handle cases in which a page has been removed from the underlying delegate (i.e. a user has
        // navigated away from a page), but a thread has retained a reference to the page.
        return getDelegate().flatMap(del -> del.findPage(pageId));
    }

    @Override
    // SessionQueue
    public List<PageModel> getPages() {
        // With no delegate there are no pages, and an empty list is returned instead of throwing.
        return getDelegate().map(AbstractSession::getPages).orElse(Collections.emptyList());
    }

    @Nonnull // Guarded by SessionQueue
    private Optional<String> getLoggedOutPage(String pageId) {
        // Removing the entry makes the logout message one-shot: the first lookup of a page id
        // returns it, later lookups find nothing, and unread entries expire one minute after they
        // were written.
        String message = loggedOutPages.asMap().remove(pageId);
        return Optional.ofNullable(message);
    }

    @Override
    // SessionQueue
    public int getPageCount() {
        // This and the following count getters return zero while there is no delegate.
        return getDelegate().map(AbstractSession::getPageCount).orElse(0);
    }

    @Override
    // SessionQueue
    public int getViewCount() {
        return getDelegate().map(AbstractSession::getViewCount).orElse(0);
    }

    @Override
    // SessionQueue
    public int getComponentCount() {
        return getDelegate().map(AbstractSession::getComponentCount).orElse(0);
    }

    @Override
    // SessionQueue
    public int getBindingCount() {
        return getDelegate().map(AbstractSession::getBindingCount).orElse(0);
    }

    @Override
    // SessionQueue (called by channel/message queues, including tag binding events)
    public void visitPage(String pageId, PageVisitor visitor) {
        // Without a delegate, a page closed by a logout reports onPageLoggedOut with its stored
        // message once; any other page id reports onPageMissing.
        getDelegate().ifPresentOrElse(
            del -> del.visitPage(pageId, visitor),
            () -> getLoggedOutPage(pageId).ifPresentOrElse(visitor::onPageLoggedOut, visitor::onPageMissing)
        );
    }

    @Override
    // SessionQueue
    public void closePage(String pageId) {
        // Both closePage overloads throw IllegalStateException when no delegate exists.
        getDelegate().orElseThrow(SecuredPerspectiveProjectSession::delegateNotSet).closePage(pageId);
    }

    @Override
    // SessionQueue
    public void closePage(String pageId, @Nullable String message) {
        getDelegate().orElseThrow(SecuredPerspectiveProjectSession::delegateNotSet).closePage(pageId, message);
    }

    @Override
    public void onSessionInit(JsonObject sessionInitResponse) {
        // Session init is forwarded only to an authorized delegate.
        getDelegate().orElseThrow(SecuredPerspectiveProjectSession::delegateNotSet).onSessionInit(sessionInitResponse);
    }

    @Override
    @Nonnull
    public Optional<String> logout(@Nullable String message) {
        // Logout goes to the web auth session, which exists only after onStartupInternal has
        // created it; the resulting context change comes back through WebAuthSessionListener.
        return webAuthSession.logout(message);
    }

    @Override
    public void onLoginResponse(@Nonnull WebAuthResponseContext webAuthResponseContext) {
        // Login responses are handled by the web auth session; any resulting change in auth state
        // comes back as a WebAuthSessionChangeEvent.
        webAuthSession.onLoginResponse(webAuthResponseContext);
    }

    @Override
    public void onLogoutResponse(@Nonnull WebAuthResponseContext webAuthResponseContext) {
        // Handled by the web auth session, like login responses.
        webAuthSession.onLogoutResponse(webAuthResponseContext);
    }

    @Override
    public void onKeepaliveReceived(String pageId, long timestamp) {
        // Keepalives need a delegate, so one arriving while unauthorized throws
        // IllegalStateException.
        getDelegate().orElseThrow(SecuredPerspectiveProjectSession::delegateNotSet).onKeepaliveReceived(pageId, timestamp);
    }

    @Override
    // SessionQueue
    public void updateSessionProps(SessionPropsConfig config) {
        // Session props go only to an authorized delegate; updateProject applies them itself when
        // the session is authorized.
        getDelegate().orElseThrow(SecuredPerspectiveProjectSession::delegateNotSet).updateSessionProps(config);
    }

    @Override
    // Can be called by any thread and will not block.
    public CompletableFuture<Optional<ViewConfig>> findViewConfig(String viewPath) {
        // The view is looked up synchronously in the current project config, so the future is
        // always already complete.
        Optional<ViewConfig> viewConfig = getProject().projectConfig.findView(viewPath);
        return CompletableFuture.completedFuture(viewConfig);
    }

    @Override
    // SessionQueue
    public ViewModel createViewModel(PageModel group, ViewInstanceId id, ViewConfig config, JsonObject params) {
        // View models are built directly; no delegate is needed.
        return new ViewModel(group, id, config, params);
    }

    @Override
    public TagManager getTagManager() {
        // Tag, tag history and script managers are the project-scoped instances looked up by this
        // session's project name.
        return getGatewayContext().getProjectManager().getProjectTagManager(getProjectName());
    }

    @Override
    public TagHistoryManager getTagHistoryManager() {
        return getGatewayContext().getProjectManager().getProjectTagHistoryManager(getProjectName());
    }

    @Override
    public ScriptManager getScriptManager() {
        return getGatewayContext().getProjectManager().getProjectScriptManager(getProjectName());
    }

    /**
     * Immutable snapshot of the user's roles and security zone names that SecuredNamedQueryManager
     * uses; equality is by value, so two snapshots with the same lists compare equal.
     */
    private static class RolesAndZonesSnapshotImpl implements SecuredNamedQueryManager.RolesAndZonesSnapshot {
        private final Collection<String> roles;
        private final Collection<String> zones;

        private RolesAndZonesSnapshotImpl(WebAuthStatus webAuthStatus) {
            // With no user the roles list is empty.
            this.roles = webAuthStatus.getUser()
                .map(WebAuthUser::getRoles)
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toUnmodifiableList());
            // Zones are the child level names under any granted level that matches the reserved
            // SecurityZones level. Example: a SecurityZones grant with children A and B gives
            // zones [A, B].
            this.zones = webAuthStatus.getSecurityLevels()
                .stream()
                .filter(config -> ReservedSecurityLevel.SecurityZones.matches(config.getName()))
                .map(SecurityLevelConfig::getChildren)
                .flatMap(Collection::stream)
                .map(SecurityLevelConfig::getName)
                .collect(Collectors.toUnmodifiableList());
        }

        @Override
        public Collection<String> getRoles() {
            return roles;
        }

        @Override
        public Collection<String> getZones() {
            return zones;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RolesAndZonesSnapshotImpl that = (RolesAndZonesSnapshotImpl) o;
            // Lists compare in order, so the same roles in a different order make the snapshots
            // unequal.
            return roles.equals(that.roles) && zones.equals(that.zones);
        }

        @Override
        public int hashCode() {
            return Objects.hash(roles, zones);
        }
    }

    @Override
    public NamedQueryManager getNamedQueryManager() {
        // Each supplier call builds a snapshot from the status current at that moment, so named
        // queries follow later auth changes without a new manager.
        return new SecuredNamedQueryManager(
            getGatewayContext().getNamedQueryManager(),
            () -> new RolesAndZonesSnapshotImpl(getWebAuthStatus())
        );
    }

    private @Nonnull
    WebAuthStatus generateWebAuthStatus() {
        // Reads the web auth session's context below, so it can only be called after
        // onStartupInternal has created that session.
        PerspectiveProject proj = getProject();

        @Nullable String idp = proj.getIdp().orElse(null);
        // Optional.map yields empty when projectConfig or permissions is null, so
        // PermissionsConfig.DEFAULT is used in either case.
        PermissionsConfig permissionsConfig = Optional.of(proj)
            .map(p -> p.projectConfig)
            .map(cfg -> cfg.permissions)
            .orElse(PermissionsConfig.DEFAULT);

        ImmutableCollection<SecurityLevelConfig> requiredSecurityLevels = permissionsConfig.getSecurityLevels();
        // Authentication is required when any required security level matches the reserved
        // Authenticated level.
        boolean isAuthenticationRequired = requiredSecurityLevels.stream()
            .map(SecurityLevelConfig::getName)
            .anyMatch(ReservedSecurityLevel.Authenticated::matches);

        WebAuthSessionContext webAuthSessionContext = webAuthSession.getContext();
        ImmutableCollection<SecurityLevelConfig> currentSecurityLvls = webAuthSessionContext.getSecurityLevelGrants();
        // Authenticated means only that the context has a user; whether that user may use the
        // project is decided separately below.
        boolean isAuthenticated = webAuthSessionContext.getUser().isPresent();

        // Authorization is decided by the project's permissions config against the levels this
        // session has actually been granted.
        boolean isAuthorized = permissionsConfig.isAuthorized(currentSecurityLvls);

        // Null when no user is authenticated.
        @Nullable WebAuthUser webAuthUser = webAuthSessionContext.getUser()
            .orElse(null);

        // Identity provider attributes are collected into a fresh object, which stays empty when
        // the context has no attribute source.
        JsonObject idpAttributes = new JsonObject();
        webAuthSessionContext
            .getAttributeSource()
            .ifPresent(attributeSource -> attributeSource.contributeAttributes(idpAttributes));

        return WebAuthStatus.builder()
            .setAuthenticated(isAuthenticated)
            .setAuthorized(isAuthorized)
            .setAuthenticationRequired(isAuthenticationRequired)
            .setUser(webAuthUser)
            .setSecurityLevels(currentSecurityLvls)
            .setIdp(idp)
            .setIdpAttributes(idpAttributes)
            .build();
    }

    @Override
    // ThreadSafe
    public @Nonnull WebAuthStatus getWebAuthStatus() {
        // Volatile read of the latest status stored by setWebAuthStatus.
        return webAuthStatus;
    }

    private void setWebAuthStatus(@Nonnull WebAuthStatus webAuthStatus) {
        // Only writer of the status, called on the session queue from
        // onWebAuthSessionContextChangeInternal.
        this.webAuthStatus = webAuthStatus;
    }

    @Override
    public Locale getLocale() {
        // Locale and, below, the time zone id are read from the delegate's session.
        return delegate.getLocale();
    }

    @Override
    public String getTimeZoneId() {
        return delegate.getTimeZoneId();
    }

    @Override
    // SessionQueue
    public void refreshBinding(PropertyKey property) {
        // Binding refreshes need a delegate and throw without one.
        getDelegate().orElseThrow(SecuredPerspectiveProjectSession::delegateNotSet).refreshBinding(property);
    }

    @Override
    // ThreadSafe
    public @Nonnull PropertyReference createPropertyReference(
        String referencePath,
        Consumer<PropertyTreeChangeEvent> subscriber,
        Set<Origin> acceptableOrigins
    ) {
        // The reference is created against this wrapper session rather than the delegate.
        return new PropertyReference(this, referencePath, subscriber, acceptableOrigins);
    }

    @Override
    // SessionQueue
    public @Nullable PropertyTree getPropertyTreeOf(@Nullable PropertyType propertyType) {
        // Property trees belong to the delegate, so this throws while unauthorized.
        return getDelegate().orElseThrow(SecuredPerspectiveProjectSession::delegateNotSet).getPropertyTreeOf(propertyType);
    }

    @Override
    void onStartupInternal() {
        // Startup steps are ordered: listener registration, project load and checks, web auth
        // session, bus listeners, and finally the first status evaluation.
        queue().requireInQueue();

        PerspectiveContext context = getPerspectiveContext();
        // Registered before anything can fail, so the shutdown paths below always have this
        // registration to remove.
        context.getProjectCache().getEventBus().register(projectCacheListener);

        try {
            // If the kernel cannot provide the project, the session shuts down and the exception
            // propagates to the caller.
            project = super.getProject();
        } catch (IllegalStateException e) {
            shutdown();
            throw e;
        }

        // A project that is not runnable also ends startup, with an IllegalStateException naming
        // the project.
        if (!project.runnable) {
            shutdown();
            throw new IllegalStateException(String.format("Project '%s' is not runnable.", getProjectName()));
        }

        @Nullable String idpName = project.getIdp().orElse(null);
        ImmutableCollection<String> securityZones = getSessionCollection().getSecurityZones();

        // Created for the project's identity provider name, or null when the project has none, and
        // the session collection's security zones; the listener is registered only after startup.
        webAuthSession = getGatewayContext()
            .getIdpAdapterManager()
            .createSession(idpName, securityZones);
        webAuthSession.startup();
        webAuthSession.getEventBus().register(webAuthSessionListener);

        context.getEventBus().register(licenseListener);
        // Mobile data submissions are handled by onMobileDataReceived for the rest of the
        // session's life.
        mobileDataSubscription = getEventManager().subscribe(
            MobileDataSubmissionEvent.class,
            this::onMobileDataReceived
        );

        // Details on whether authorization has been established or not are populated in this method.
        onWebAuthSessionContextChangeInternal(null);
    }

    @Override
    void onShutdownInternal() {
        // Tears down in roughly the reverse order of startup: delegate, mobile subscription,
        // license listener, web auth listener and session, then the project cache listener.
        queue().requireInQueue();

        // The delegate is shut down and cleared first, so its pages stop before the auth machinery
        // goes away.
        if (delegate != null) {
            delegate.shutdown();
            delegate = null;
        }

        PerspectiveContext context = getPerspectiveContext();

        // Startup can stop before the web auth session is created; in that case none of these
        // listeners were registered either.
        if (webAuthSession != null) {
            Optional.ofNullable(mobileDataSubscription).ifPresent(EventManager.Subscription::unsubscribe);

            try {
                // Guava's EventBus throws IllegalArgumentException for a listener that is not
                // registered; it is logged so the remaining teardown still runs.
                context.getEventBus().unregister(licenseListener);
            } catch (IllegalArgumentException e) {
                getLogger().error("Cannot unregister license listener on shutdown", e);
            }

            try {
                webAuthSession.getEventBus().unregister(webAuthSessionListener);
            } catch (IllegalArgumentException e) {
                getLogger().error("Cannot unregister WebAuthSession listener on shutdown", e);
            }

            webAuthSession.shutdown();
        }

        try {
            // Unregistered last, since startup registered it first.
            context.getProjectCache().getEventBus().unregister(projectCacheListener);
        } catch (IllegalArgumentException e) {
            getLogger().error("Cannot unregister from project cache event bus during shutdown", e);
        }
    }

    void updateProject() {
        // Called on the session queue, either from an Instant-mode project update or directly.
        queue().requireInQueue();

        try {
            // If the new project cannot be loaded, the old project stays in place and the update
            // is abandoned with a warning.
            project = super.getProject();
        } catch (IllegalStateException e) {
            getLogger().warnf("Unable to update project.", e);
            return;
        }

        // A project that is no longer runnable destroys the whole session instead of updating it.
        if (!project.runnable) {
            getLogger().debugf("Project %s is no longer runnable. Closing all web sockets and shutting down the session.", getProjectName());
            destroySession();
            return;
        }

        @Nullable String newIdpName = project.getIdp().orElse(null);

        // The web auth session is replaced only when the identity provider name changes, compared
        // case-insensitively and with two nulls counting as equal. Example: Corp to corp keeps the
        // existing session.
        if (!StringUtils.equalsIgnoreCase(webAuthSession.getName().orElse(null), newIdpName)) {
            // The new session is started and listened to before it is swapped in; the old one is
            // unregistered and shut down only afterwards.
            WebAuthSession newWebAuthSession = getGatewayContext()
                .getIdpAdapterManager()
                .createSession(newIdpName, getSessionCollection().getSecurityZones());
            newWebAuthSession.startup();
            newWebAuthSession.getEventBus().register(webAuthSessionListener);

            WebAuthSession oldWebAuthSession = webAuthSession;
            webAuthSession = newWebAuthSession;

            try {
                oldWebAuthSession.getEventBus().unregister(webAuthSessionListener);
            } catch (IllegalArgumentException e) {
                getLogger().error("Cannot unregister WebAuthSession listener on project update", e);
            }
            oldWebAuthSession.shutdown();
        }

        // Re-evaluate the web auth status against the updated project.
        onWebAuthSessionContextChangeInternal(null);

        // An unauthorized session returns here with pendingUpdate still true and its pages not
        // notified.
        if (!getWebAuthStatus().isAuthorized()) {
            return;
        }

        if (delegate != null) {
            // New session props from the updated project are pushed to the delegate before the
            // pages are told about the update.
            delegate.updateSessionProps(project.projectConfig.sessionProps);
        }
        pendingUpdate = false;

        // Notify all pages of the project update.
        if (delegate != null) {
            // Every open page of the delegate is notified that the project changed.
            delegate.forEachPage(PageModel::notifyProjectUpdated);
        }
    }

    /**
     * Carries the diff between the old and new status to listeners on the event manager and the
     * event bus.
     */
    private static class WebAuthStatusChangeEventImpl implements Session.WebAuthStatusChangeEvent {
        private final WebAuthStatus.Diff diff;

        private WebAuthStatusChangeEventImpl(WebAuthStatus.Diff diff) {
            this.diff = diff;
        }

        @Override
        public WebAuthStatus.Diff getDiff() {
            return diff;
        }
    }

    // Listens to events related to changes in authorization status.
    private class WebAuthSessionListener {
        @Subscribe
        private void onWebAuthSessionContextChange(WebAuthSessionChangeEvent event) {
            // Called on the web auth session's event bus thread; the status work is moved onto the
            // session queue.
            queue().submit(() -> onWebAuthSessionContextChangeInternal(event));
        }
    }

    /**
     * Re-evaluates the web auth status and starts or shuts down the delegate accordingly.
     */
    private void onWebAuthSessionContextChangeInternal(@Nullable WebAuthSessionChangeEvent event) {
        // Reads and replaces the delegate, the status and the timeout, so it must run on the
        // session queue.
        queue().requireInQueue();

        WebAuthStatus oldWebAuthStatus = getWebAuthStatus();
        WebAuthStatus newWebAuthStatus = generateWebAuthStatus();
        // If nothing changed, the method returns before any delegate change, timeout or audit
        // entry.
        WebAuthStatus.Diff diff = WebAuthStatus.diff(oldWebAuthStatus, newWebAuthStatus);

        if (!diff.isChanged()) {
            return;
        }

        // Stored first, so getWebAuthStatus returns the new value during the delegate steps below.
        setWebAuthStatus(newWebAuthStatus);

        boolean isAuthorized = webAuthStatus.isAuthorized();

        if (isAuthorized) {
            if (delegate == null) {
                // Isn't already initialized, but should be.
                delegate = new PerspectiveProjectSession(this);
                delegate.startup();
            } else {
                // Just copy the properties of the updated WebAuthStatus into the delegate.
                delegate.updateUserSessionProps(webAuthStatus);

                // A change event is posted only when an already running delegate stays authorized
                // with a different status.
                WebAuthStatusChangeEventImpl webAuthStatusChangeEvent = new WebAuthStatusChangeEventImpl(diff);
                getEventManager().post(Session.WebAuthStatusChangeEvent.class, webAuthStatusChangeEvent);
                getEventBus().post(webAuthStatusChangeEvent);
            }
        } else {
            if (delegate != null) {
                LoggerEx log = getLogger();
                if (log.isDebugEnabled()) {
                    // Diagnostics pair the project's permissions with the denied status, and are
                    // serialized only when debug logging is on.
                    PermissionsConfig permissionsConfig = getProject()
                        .projectConfig
                        .permissions;
                    WebAuthDiagnostics webAuthDiagnostics = new WebAuthDiagnostics(permissionsConfig, webAuthStatus);
                    String diagnosticInfo = getGson().toJson(webAuthDiagnostics, WebAuthDiagnostics.class);
                    log.debugf("Access to project is denied. Diagnostic information: %s", diagnosticInfo);
                }

                // Delegate is no longer authorized - trigger shutdown and wait for authentication status
                // to change.

                // If a logout occurred, extract the message or use the default logout message.
                if (event != null) {
                    // Logout is detected from the event's cause; the null event passed by startup
                    // and updateProject never counts as a logout.
                    boolean logout = event.getCause()
                        .map(WebAuthSessionChangeEvent.Cause.Logout::equals)
                        .orElse(false);

                    if (logout) {
                        // The event's message is used when present, otherwise getLogoutMessage;
                        // each current page id is stored so a later visitPage can report
                        // onPageLoggedOut.
                        String message = event.getMessage().orElseGet(this::getLogoutMessage);
                        delegate.getPages().stream().map(PageModel::getId)
                            .forEach(pageId -> loggedOutPages.put(pageId, message));
                    }
                }
                // The delegate is shut down and cleared; a later authorized status builds a new
                // one.
                delegate.shutdown();
                delegate = null;
            }

            // Time out the session if it stays unauthorized and idle.
            scheduleTimeout();
        }

        // Finally indicate that the auth status has changed.
        @Nullable String idp = webAuthStatus.getIdp().orElse(null);
        // Sessions without a user are audited as Unauthenticated.
        String username = webAuthStatus.getUser().map(WebAuthUser::getUserName).orElse("Unauthenticated");
        // Each level's paths are quoted and joined, e.g. paths P1 and P2 give 'P1', 'P2'; with no
        // levels the result is ''.
        String securityLevelPaths = webAuthStatus.getSecurityLevels().stream()
            .map(SecurityLevelConfig::toPaths)
            .flatMap(Arrays::stream)
            .map(StringPath::of)
            .map(StringPath::toString)
            .collect(Collectors.joining("', '", "'", "'"));

        // Example value: Username = 'ann', Authorized = 'true', Security Levels = 'P1'.
        String auditActionValue = String.format("Username = '%s', Authorized = '%s', Security Levels = %s",
            username, isAuthorized, securityLevelPaths);

        // The audit entry records the identity provider name, which is null when the project has
        // none.
        audit(AUDIT_ACTION_NAME, idp, auditActionValue);
    }

    private class LicenseStateListener {
        private void licenseStateUpdatedInternal(LicenseStateChangeEvent event) {
            queue().requireInQueue();

            // The permit depends on this session's scope and on whether the session collection is
            // a valid mobile and workstation session.
            LicensePermit permit = event.licenseState.getPermit(
                scope(),
                getSessionCollection().isValidMobile(),
                getSessionCollection().isValidWorkstation()
            );

            // When permitted, the permit goes to the event manager and the raw event to the event
            // bus; otherwise the session is destroyed.
            if (permit.permitted) {
                getEventManager().post(permit);
                getEventBus().post(event);
            } else {
                destroySession();
            }
        }

        @Subscribe
        public void licenseStateUpdated(LicenseStateChangeEvent event) {
            // Bus thread delivery; the permit check runs on the session queue.
            queue().submit(() -> licenseStateUpdatedInternal(event));
        }
    }

    /**
     * Cancels any existing timeout and clears the current value.
     */
    private void cancelTimeout() {
        queue().requireInQueue();
        if (timeout != null) {
            // cancel(false) does not interrupt an onTimeout that is already running;
            // onTimeoutInternal checks its own conditions again.
            timeout.cancel(false);
            timeout = null;
        }
    }

    private void onTimeoutInternal() {
        queue().requireInQueue();
        // Acts only while the session is running and still has no delegate; once authorized, the
        // timeout lapses without being rescheduled.
        if (isRunning() && delegate == null) {
            // Codepath executed when current session is not authorized to do anything.
            if (getLastComm(TimeUnit.MILLISECONDS) > getPerspectiveContext().getSessionTimeout()) {
                // Idle past the session timeout, the collection times the session out; otherwise a
                // full new timeout is scheduled. Example: timeout 60000 ms and last comm 45000 ms
                // ago gives another 60000 ms wait.
                getSessionCollection().timeoutSession(this);
            } else {
                scheduleTimeout();
            }
        }
    }

    /**
     * Invoked when the timeout has been reached.
     */
    private void onTimeout() {
        // Runs on the scheduler thread, so the check is moved onto the session queue.
        queue().submit(this::onTimeoutInternal);
    }

    /**
     * Used to schedule and re-schedule a timeout.
     */
    private void scheduleTimeout() {
        // Any earlier pending timeout is cancelled first, so at most one is scheduled at a time.
        queue().requireInQueue();
        cancelTimeout();
        PerspectiveContext context = getPerspectiveContext();
        // The delay is the context's session timeout in milliseconds, read fresh on each schedule.
        timeout = context.getScheduler().schedule(this::onTimeout, context.getSessionTimeout(), TimeUnit.MILLISECONDS);
    }

    private void onMobileDataReceived(MobileDataSubmissionEvent dataEvent) {
        // Runs on the thread that delivers the event manager subscription, not necessarily the
        // session queue.
        getLogger().tracef("Mobile data received by mobile data eventBus with value %s", dataEvent.toString());
        // System events are read from the project cache by name, not from this session's project
        // field.
        SystemEventsConfig eventConfig = getPerspectiveContext().getProjectCache().get(getProjectName())
                .map(proj -> proj.systemEvents).orElse(null);
        if (eventConfig != null) {
            dataEvent.items.forEach(item -> {
                // Items whose type has no helper are ignored.
                Optional<MobileDataHelper> maybeDataHelper = MobileDataType.helperForType(item.type);
                if(maybeDataHelper.isPresent()) {
                    MobileDataHelper helper = maybeDataHelper.get();
                    String methodName = helper.scriptName();
                    @Nullable String handlerScript = eventConfig.getMobileHandlerScript(methodName).orElse(null);
                    // Data is converted before the script check, even when no handler script will
                    // run.
                    PyObject data = helper.toPy(item.data);
                    // A missing or blank handler script for the helper's script name skips the
                    // item.
                    if(StringUtils.isNotBlank(handlerScript)){
                        // Each item runs its own ScriptRunner, with this wrapper (not the
                        // delegate) as the session, plus the converted data and item context.
                        mobileDataItemQueue.submit(new ScriptRunner(
                                this,
                                methodName + "(session, data, context)",
                                handlerScript,
                                Py.java2py(this),
                                data,
                                Py.java2py(item.context)
                        ));
                    }
                }
            });
        } else {
            // Logged at debug level when the project cannot be found in the cache or has no system
            // events config.
            getLogger().debugf("Perspective project session '%s' has no system event scripts defined.", getSessionId());
        }
    }

}
