/*
 * Serves a designer connection as a Perspective session: it routes designer init and shutdown
 * messages to designer page models and resolves the tag, script and named-query managers, with
 * designer overrides layered over the project's or gateway's. It also reports web auth status and
 * audit identity from the HTTP session's attributes. Three pieces of state are shared: the tag
 * manager facade built from init messages, the script manager with its own-copy flag, and the
 * snapshot of unsaved named queries. onDesignerNamedQueriesChange, notifyScriptsModified and
 * notifyDesignerSaved must run on the session queue; after a save, the script manager is looked up
 * again and the snapshot is emptied. Close, logout and web auth callbacks are either ignored or
 * rejected.
 */
package com.garvozo.perspective.gateway.session;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.functional.Reducers;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.project.ProjectScriptManager;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;
import com.garvozo.ignition.gateway.tags.model.ProjectDefaultTagManagerFacade;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.messages.DesignerInitMsg;
import com.garvozo.perspective.common.messages.ErrorNotification;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.PerspectiveProject;
import com.garvozo.perspective.gateway.api.ViewInstanceId;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.model.DesignerPageModel;
import com.garvozo.perspective.gateway.model.DesignerViewModel;
import com.garvozo.perspective.gateway.model.MessageChannel;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.model.ViewModel;
import com.garvozo.perspective.gateway.property.DesignerPermissionModel;
import com.garvozo.perspective.gateway.property.DesignerPropertyReference;
import com.garvozo.perspective.gateway.event.ScriptLibChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyTreePermissionModel;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * The type argument ties the base session to SessionKernelImpl, which the factory passed to super
 * in the constructor creates.
 */
public class PerspectiveDesignSession extends AbstractSession<PerspectiveDesignSession.SessionKernelImpl> {

    /**
     * Holds the project's script manager, the gateway's when the project has none, or the
     * session's own copy after notifyScriptsModified; null means getScriptManager must look it up
     * again.
     */
    private ScriptManager scriptManager;
    /**
     * Set while the session runs scripts in its own script manager, holding the designer's unsaved library.
     */
    private boolean hasOwnScriptManager;
    /**
     * Null until a designer init message arrives; while null, getTagManager and
     * getTagHistoryManager fall back to the gateway's managers.
     */
    private ProjectDefaultTagManagerFacade tagManager;

    /**
     * Maps a query path to an unsaved designer query; execute in getNamedQueryManager checks it
     * before the project's queries.
     */
    private final AtomicReference<Map<String, NamedQuery>> designerNamedQueries;

    PerspectiveDesignSession(PerspectiveSessionCollection sessionCollection, String projectName) {
        // The kernel factory must reach super first, since getGatewayContext below relies on the
        // initialized base session.
        super(new SessionKernelFactoryImpl(sessionCollection, projectName));

        GatewayContext gatewayContext = getGatewayContext();

        ProjectManager projectManager = gatewayContext.getProjectManager();

        // The same lookup is repeated in getScriptManager when the field has been reset to null.
        ScriptManager projectScriptManager = projectManager.getProjectScriptManager(projectName);
        if (projectScriptManager == null) {
            scriptManager = gatewayContext.getScriptManager();
        } else {
            scriptManager = projectScriptManager;
        }

        // Starts empty, so every named query lookup falls through to the project until the
        // designer sends changes.
        designerNamedQueries = new AtomicReference<>(new HashMap<>());
    }

    /**
     * The base class calls create with the redundancy listener it supplies, producing the kernel
     * this session runs on.
     */
    static class SessionKernelFactoryImpl extends AbstractSessionKernelFactory<SessionKernelImpl> {

        private SessionKernelFactoryImpl(PerspectiveSessionCollection sessionCollection, String projectName) {
            super(sessionCollection, projectName);
        }

        @Override
        SessionKernelImpl create(PerspectiveSessionCollection sessionCollection, String projectName, RedundancyStateListener redundancyStateListener) {
            return new SessionKernelImpl(sessionCollection, projectName, redundancyStateListener);
        }
    }

    static class SessionKernelImpl extends AbstractSessionKernel {

        private SessionKernelImpl(PerspectiveSessionCollection sessionCollection, String projectName, RedundancyStateListener redundancyStateListener) {
            super(sessionCollection, projectName, redundancyStateListener);
        }

        @Override
        LoggerEx createLogger() {
            // Every log line carries the project name under the MDC key "session-project", so
            // output from several design sessions can be told apart.
            return LoggerEx.newBuilder()
                    .mdcContext("session-project", getProjectName())
                    .build("perspective.DesignSession");
        }
    }

    @Override
    PerspectiveSessionInfo getSessionInfoInternal() {
        // Yields null, not an empty Optional, when fromDesignerSession has no info for this
        // session.
        return PerspectiveSessionInfo.fromDesignerSession(this).orElse(null);
    }

    /**
     * One change is applied first to the bindings and then to the change scripts, so both see the
     * same edited config.
     */
    public void alter(PropertyConfigChange change) {
        bindings.applyConfigChange(change);
        changeScripts.applyConfigChange(change);
    }

    @Override
    protected @Nonnull DesignerPageModel newPage(@Nonnull String pageId) {
        return new DesignerPageModel(
                this,
                getGson(),
                getLogger(),
                pageId
        );
    }

    @Override
    @Nonnull MessageProtocolDispatcher initHandlers() {
        return new DesignerHandlers();
    }

    @Override
    protected PropertyTreePermissionModel createPermissionModel(PropertyType scope, PropertyConfigCollection config) {
        return new DesignerPermissionModel(scope, config);
    }

    /**
     * The empty body keeps the base class from scheduling a reaper for designer sessions.
     */
    @Override
    protected void maybeScheduleReaper() {
        // Needed to disable base class behavior
    }

    @Nonnull
    @Override
    public WebAuthStatus getWebAuthStatus() {
        PerspectiveProject proj = getProject();
        String idp = proj.getIdp().orElse(null);
        // Falls back to PermissionsConfig.DEFAULT when the project config or its permissions are
        // null.
        PermissionsConfig permissionsConfig = Optional.of(proj)
                                                      .map(p -> p.projectConfig)
                                                      .map(cfg -> cfg.permissions)
                                                      .orElse(PermissionsConfig.DEFAULT);

        ImmutableCollection<SecurityLevelConfig> requiredSecurityLevels = permissionsConfig.getSecurityLevels();
        // Authentication counts as required only if one of the project's required security level
        // names matches the reserved Authenticated level.
        boolean isAuthenticationRequired = requiredSecurityLevels.stream()
                                                                 .map(SecurityLevelConfig::getName)
                                                                 .anyMatch(ReservedSecurityLevel.Authenticated::matches);


        PerspectiveSessionCollection sessions = getSessionCollection();
        // The user comes from the "authUser" attribute of the HTTP session; with no HTTP session
        // the attribute is null.
        Object userSessionAttribute = sessions.getHttpSession()
                                              .map(httpSession -> httpSession.getAttribute("authUser"))
                                              .orElse(null);

        WebAuthUser webAuthUser;
        ImmutableCollection<SecurityLevelConfig> securityLevels;
        // instanceof is false for null, so a missing session or attribute takes the else branch
        // and reports an unauthenticated user with no security levels.
        if (userSessionAttribute instanceof ClientReqSession.User) {
            ClientReqSession.User user = (ClientReqSession.User) userSessionAttribute;

            webAuthUser = user.getUser().map(authenticatedUser -> {
                String id = Objects.toString(authenticatedUser.getId());
                String userName = authenticatedUser.getUsername();
                String firstName = authenticatedUser.get(User.FirstName);
                String lastName = authenticatedUser.get(User.LastName);
                // Keeps only contact entries of the email type with non-null values and reduces
                // them to one with Reducers::reduceRight; null when no such entry exists.
                String email = Optional.of(authenticatedUser)
                                       .map(User::getContactInfo)
                                       .orElseGet(Collections::emptyList)
                                       .stream()
                                       .filter(Objects::nonNull)
                                       .filter(contactInfo -> StringUtils.equals(ContactType.EMAIL.getContactType(), contactInfo.getContactType()))
                                       .map(ContactInfo::getValue)
                                       .filter(Objects::nonNull)
                                       .reduce(Reducers::reduceRight)
                                       .orElse(null);

                // A null role collection becomes an empty set, null role names are dropped, and
                // duplicates collapse in the immutable set.
                ImmutableCollection<String> roles = Optional.of(authenticatedUser)
                                                            .map(User::getRoles)
                                                            .orElseGet(ImmutableSet::of)
                                                            .stream()
                                                            .filter(Objects::nonNull)
                                                            .collect(ImmutableSet.toImmutableSet());

                return WebAuthUser.builder()
                                  .id(id)
                                  .userName(userName)
                                  .firstName(firstName)
                                  .lastName(lastName)
                                  .email(email)
                                  .roles(roles)
                                  .build();
            }).orElse(null);

            // Security levels come from the session user even when getUser is empty and no
            // WebAuthUser was built.
            securityLevels = user.getSecurityLevels();
        } else {
            webAuthUser = null;
            securityLevels = ImmutableSet.of();
        }

        // The status is authenticated exactly when a WebAuthUser could be built from the session
        // user.
        return WebAuthStatus.builder()
                            .setAuthenticated(webAuthUser != null)
                            .setAuthorized(true) // there is no direct check for authorization in the design session
                            .setAuthenticationRequired(isAuthenticationRequired)
                            .setUser(webAuthUser)
                            .setSecurityLevels(securityLevels)
                            .setIdp(idp)
                            .build();
    }

    /**
     * Logout and both web auth callbacks throw UnsupportedOperationException instead of returning,
     * so callers must not route them to a design session.
     */
    @Override
    public @Nonnull Optional<String> logout(@Nullable String message) {
        throw new UnsupportedOperationException("Perspective Design Sessions do not support logout");
    }

    @Override
    public void onLoginResponse(@Nonnull WebAuthResponseContext webAuthResponseContext) {
        throw new UnsupportedOperationException("Perspective Design Sessions do not support web auth");
    }

    @Override
    public void onLogoutResponse(@Nonnull WebAuthResponseContext webAuthResponseContext) {
        throw new UnsupportedOperationException("Perspective Design Sessions do not support web auth");
    }

    @Override
    public ViewModel createViewModel(PageModel group, ViewInstanceId id, ViewConfig config, JsonObject params) {
        return new DesignerViewModel(group, id, config, params);
    }

    /**
     * Always throws; views in this session come from the designer's init messages, not from this
     * lookup.
     */
    @Override
    public CompletableFuture<Optional<ViewConfig>> findViewConfig(String viewResourcePath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TagManager getTagManager() {
        // Reads the field once, so the null check and the returned value cannot disagree if a
        // message handler replaces the facade in between.
        ProjectDefaultTagManagerFacade tagManager = this.tagManager;
        return tagManager != null ? tagManager : getGatewayContext().getTagManager();
    }

    @Override
    public TagHistoryManager getTagHistoryManager() {
        // Once an init message has set the facade, it also serves as the tag history manager.
        return tagManager != null ? tagManager : getGatewayContext().getTagHistoryManager();
    }

    @Nonnull
    @Override
    public ScriptManager getScriptManager() {
        // The field is null after notifyDesignerSaved, so the project's manager is found again
        // here, or the gateway's when the project has none.
        if (scriptManager == null) {
            GatewayContext context = getGatewayContext();

            ScriptManager projectScriptManager = context.getProjectManager().getProjectScriptManager(getProjectName());
             if (projectScriptManager == null) {
                 scriptManager = context.getScriptManager();
             } else {
                 scriptManager = projectScriptManager;
             }
        }
        return scriptManager;
    }

    @Override
    public NamedQueryManager getNamedQueryManager() {
        // execute looks up queryPath in the current snapshot; a designer query found there runs
        // directly with only the parameters, and the cache, limit, transaction and key flags are
        // not passed. Otherwise every argument goes to the project's manager. For example, if the
        // snapshot holds "Orders/List", a call for that path runs the unsaved designer version.
        NamedQueryManager projectQueries = getGatewayContext().getNamedQueryManager();
        // The designer's unsaved named queries come before the project's.
        return new NamedQueryManager() {
            @Override
            public Object execute(String projectName, String queryPath, Map<String, Object> parameters, boolean canCache,
                                  boolean withLimit, String transactionId, boolean getKey) throws Exception {
                NamedQuery designerQuery = designerNamedQueries.get().get(queryPath);
                return designerQuery != null ? projectQueries.execute(designerQuery, parameters)
                    : projectQueries.execute(projectName, queryPath, parameters, canCache, withLimit, transactionId, getKey);
            }
        };
    }

    @Override
    public @Nonnull DesignerPropertyReference createPropertyReference(String referencePath, Consumer<PropertyTreeChangeEvent> subscriber, Set<Origin> acceptableOrigins) {
        return new DesignerPropertyReference(this, referencePath, subscriber, acceptableOrigins);
    }

    /**
     * Registers three message types on the session's Gson and logger: view init, session-only init
     * and shutdown.
     */
    class DesignerHandlers extends MessageProtocolDispatcher {

        DesignerHandlers() {
            super(PerspectiveDesignSession.this.getGson(), PerspectiveDesignSession.this.getLogger());
            register("designer-view-init", this::initViewConfig, DesignerInitMsg.class);
            register("designer-sessiononly-init", this::initSessionOnly, DesignerInitMsg.class);
            register("shutdown", (channel, msg) -> shutdown(channel), Void.class);
        }

        /**
         * Always builds a new facade and replies at once on the calling thread, without creating a
         * page or waiting on the session queue.
         */
        void initSessionOnly(MessageChannel channel, DesignerInitMsg initMsg) {
            tagManager = defaultTagManager(initMsg);
            trySend(channel, "design-session-ready", "{\"designSessionReady\": true}");
        }

        /**
         * The facade reports the default tag provider and database named in the init message;
         * either may be null.
         */
        private ProjectDefaultTagManagerFacade defaultTagManager(DesignerInitMsg initMsg) {
            return new ProjectDefaultTagManagerFacade(PerspectiveDesignSession.this.getGatewayContext(),
                    PerspectiveDesignSession.this.getLogger()) {
                @Nullable
                public String getDefaultTagProvider() {
                    return initMsg.defaultTagProvider;
                }

                @Nullable
                public String getDefaultDatabaseName() {
                    return initMsg.defaultDatabase;
                }
            };
        }

        /**
         * The work runs on the session queue; the facade is rebuilt only when it is missing or
         * matches() rejects the message's provider and database. The page is found or created by
         * the channel's page id and initialized, and the ready message is then sent from the
         * executor service; an IOException there is only logged as a warning.
         */
        void initViewConfig(MessageChannel channel, DesignerInitMsg initMsg) {
            queue().submit(() -> {
                if (tagManager == null || !tagManager.matches(initMsg.defaultTagProvider, initMsg.defaultDatabase)) {
                    tagManager = defaultTagManager(initMsg);
                }
                String tabId = channel.getPageId();
                DesignerPageModel page = (DesignerPageModel) getOrCreatePage(tabId);
                page.init(initMsg);

                getPerspectiveContext().getExecutorService().submit(() -> {
                    try {
                        JsonObject payload = JsonUtilities.asJsonObject("designSessionReady", true);
                        page.send("design-session-ready", payload);
                    } catch (IOException ex) {
                        PerspectiveDesignSession.this.getLogger().warn("Unable to send 'design-session-ready' message.", ex);
                    }
                });
            });
        }

        /**
         * Uses getOrCreatePage, so a page id not yet known gets a page created before it is shut
         * down.
         */
        void shutdown(MessageChannel channel) {
            String tabId = channel.getPageId();
            DesignerPageModel page = (DesignerPageModel) getOrCreatePage(tabId);
            page.shutdown();
        }
    }

    /**
     * Updates this session with a list of new named queries, maintaining the current "snapshot" of possible designer
     * named query changes.
     * <p>
     * To remove a named query from the snapshot, provide it with a null value.
     *
     * @param namedQueryMap the map of new and updated named queries, with null values for removed ones
     */
    public void onDesignerNamedQueriesChange(Map<String, NamedQuery> namedQueryMap) {
        // Checked by queue().requireInQueue() before any change, because the snapshot map is a
        // plain HashMap that is changed in place.
        queue().requireInQueue();

        // A null map leaves the snapshot untouched.
        if (namedQueryMap == null) {
            return;
        }

        Map<String, NamedQuery> designerNamedQueriesSnapshot = designerNamedQueries.get();

        // we have 2 cases here:
        // 1) a new NamedQuery added
        // 2) either a removed or updated NamedQuery
        // FOR CASE 2:
        // If the new config is null, we take it that the corresponding NamedQuery was deleted in the Designer, so it
        // is removed from our snapshot.
        // FOR CASE 1:
        // NamedQuery is added and overwrites any duplicate in the snapshot
        for (Map.Entry<String, NamedQuery> entry : namedQueryMap.entrySet()) {
            if (entry.getValue() == null) {
                designerNamedQueriesSnapshot.remove(entry.getKey());
            } else {
                designerNamedQueriesSnapshot.put(entry.getKey(),entry.getValue());
            }
        }

        designerNamedQueries.set(designerNamedQueriesSnapshot);
    }

    /**
     * The designer changed the project's script library without saving it. From now on this session runs its
     * scripts in a script manager of its own (with the same script modules as the project's), so that the
     * unsaved library installed into it next does not reach the project's other sessions.
     */
    public void notifyScriptsModified() {
        // Must run on the session queue, like the other designer notifications that touch
        // scriptManager.
        queue().requireInQueue();

        // The copy is made only once: repeated calls keep the same own manager until
        // notifyDesignerSaved clears the flag. The copy is built from whichever manager
        // getScriptManager returns at that moment.
        if (!hasOwnScriptManager) {
            scriptManager = new ProjectScriptManager(getScriptManager());
            hasOwnScriptManager = true;
        }
    }

    /**
     * The designer saved the project, so its scripts and named queries are now the project's own: the session
     * goes back to the project's script manager (looked up again on next use), drops its snapshot of unsaved
     * named queries, and has its scripts compiled again against the saved library.
     */
    public void notifyDesignerSaved() {
        // Must run on the session queue, because it resets the same fields that
        // notifyScriptsModified sets.
        queue().requireInQueue();

        // Only a session-owned manager is dropped; the project's or gateway's manager stays in
        // place when no unsaved change was made.
        if (hasOwnScriptManager) {
            scriptManager = null;
            hasOwnScriptManager = false;
        }
        // A fresh map replaces the snapshot, so every named query lookup goes back to the project.
        designerNamedQueries.set(new HashMap<>());

        // The event is posted even when no own script manager existed, so listeners recompile
        // after every save.
        getEventManager().post(new ScriptLibChangeEvent());
    }

    /**
     * Designer sessions are never closed on request; the call is only logged at debug level.
     */
    @Override
    public void close(@Nullable String message) {
        getLogger().debug("Ignoring request to close designer session");
    }

    /**
     * Page close requests are likewise only logged, so designer pages stay open until a "shutdown"
     * message arrives.
     */
    @Override
    public void closePage(String pageId, @Nullable String message) {
        getLogger().debugf("Ignoring request to close designer page %s", pageId);
    }

    @Override
    public void sendErrorToDesigner(String message, Throwable throwable) {
        // The error reaches the designer only when the HTTP session is a GWSession; otherwise it
        // is dropped without notice.
        getGatewaySession().ifPresent(session -> {
            session.addNotification(
                "com.garvozo.perspective",
                "show-error",
                new ErrorNotification(message, throwable));
        });
    }

    private Optional<GWSession> getGatewaySession() {
        // Empty when there is no HTTP session or when it is not a GWSession.
        return getSessionCollection().getHttpSession()
                                     .filter(GWSession.class::isInstance)
                                     .map(GWSession.class::cast);
    }

    /**
     * The actor and host come from the GWSession's "userName" and "remoteHost" attributes, which
     * may be null. Without a GWSession, "Unauthenticated" and the collection's remote host are
     * used. The path records the gateway system name and this session's project.
     */
    @Override
    public @Nonnull AuditContext.Builder getAuditSnapshot() {
        Optional<GWSession> gwSession = getGatewaySession();

        String actor;
        String host;

        if (gwSession.isPresent()) {
            GWSession session = gwSession.get();

            actor = (String) session.getAttribute("userName");
            host = (String) session.getAttribute("remoteHost");
        } else {
            actor = "Unauthenticated";
            host = getSessionCollection().getRemoteHost();
        }

        return new AuditContext.Builder()
            .setActor(actor)
            .setHost(host)
            .setPath(new QualifiedPath.Builder()
                .setSystem(getGatewayContext().getSystemProperties().getSystemName())
                .setProject(getProjectName())
                .build());
    }

}
