/*
 * Defines the gateway-side contract for a Perspective session: its execution queue, scope, pages,
 * view lookup and creation, and access to tag, history, script and named-query managers. As the
 * top of the element chain, its defaults report itself as the session and return null for the
 * page, view and MDC parent. getGatewayContext wraps the perspective context's gateway context so
 * that audit records made through it carry this session's audit snapshot. mdcSetup puts the
 * project name into the thread's logging MDC and mdcTeardown removes it, so each setup should be
 * paired with a teardown on the same thread.
 */
package com.garvozo.perspective.gateway.api;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.DelegatingAuditManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayContextDecorator;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.model.ViewModel;
import com.garvozo.perspective.gateway.session.SessionStats;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.MDC;

public interface Session extends PerspectiveElement {
    ExecutionQueue queue();

    SessionScope scope();

    String getProjectName();

    Optional<? extends Page> findPage(String path);

    List<? extends Page> getPages();

    CompletableFuture<Optional<ViewConfig>> findViewConfig(String viewPath);

    ViewModel createViewModel(PageModel page, ViewInstanceId id, ViewConfig config, JsonObject params);

    TagManager getTagManager();

    TagHistoryManager getTagHistoryManager();

    ScriptManager getScriptManager();

    NamedQueryManager getNamedQueryManager();

    @Deprecated
    EventBus getEventBus();

    EventManager getEventManager();

    SessionStats getSessionStats();

    UUID getSessionId();

    PerspectiveContext getPerspectiveContext();

    default GatewayContext getGatewayContext() {
        // A new decorator is built on every call and overrides only getAuditManager; all other
        // calls go through to the wrapped context.
        return new GatewayContextDecorator(getPerspectiveContext().getGatewayContext()) {
            @Override
            public AuditManager getAuditManager() {
                // A new delegating audit manager is likewise made on each call, and only its audit
                // context is replaced.
                return new DelegatingAuditManager(super.getAuditManager()) {
                    public Optional<AuditContext> getAuditContext() {
                        // The audit context is rebuilt on every request from this session's
                        // snapshot, with scope set to 1 and the current time as timestamp.
                        return Optional.of(Session.this.getAuditSnapshot()
                            .setScope(1)
                            .setTimestamp(new Date())
                            .build());
                    }
                };
            }
        };
    }

    default long getPageTimeout() {
        // Reads the system property perspective.page-timeout on each call, defaulting to "60"; a
        // non-numeric value makes parseLong throw NumberFormatException.
        return Long.parseLong(System.getProperty("perspective.page-timeout", "60"));
    }

    @Nonnull
    WebAuthStatus getWebAuthStatus();


    void refreshBinding(PropertyKey propertyKey);

    @Override
    default String getName() {
        return "session";
    }

    @Nonnull
    @Override
    default Session getSession() {
        return this;
    }

    @Override
    @Nullable
    default Page getPage() {
        // A session sits above pages and views, so it has neither and returns null.
        return null;
    }

    @Override
    @Nullable
    default View getView() {
        return null;
    }

    @Nullable
    @Override
    default LoggingContext getMdcParent() {
        return null;
    }

    @Override
    default void mdcSetup() {
        // SLF4J's MDC is per thread, so the value applies only to the calling thread until
        // mdcTeardown removes it.
        MDC.put("project-name", getProjectName());
    }

    @Override
    default void mdcTeardown() {
        MDC.remove("project-name");
    }

    void close(@Nullable String reason);

    /**
     * Does nothing by default; an implementation may override it.
     */
    default void sendErrorToDesigner(String message, Throwable throwable) {
    }

    interface WebAuthStatusChangeEvent {
        WebAuthStatus.Diff getDiff();
    }
}
