package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Super interface holding members common to Sessions, Page instances, Views and Components.
 */
public interface PerspectiveElement extends PropertyTreeOwner, LoggingContext, AuditingContext {

    /**
     * getQualifiedPath falls back to the bare name unless an implementation overrides it.
     */
    String getName();

    default String getQualifiedPath() {
        return getName();
    }

    /**
     * The view or page may be null for elements above that level, such as a session.
     */
    @Nullable
    View getView();

    @Nullable
    Page getPage();

    @Nonnull
    Session getSession();

    /**
     * True between the element's startup and its shutdown.
     */
    boolean isRunning();

    /**
     * Listens for changes at the given path, limited to the given origins.
     */
    @Nonnull
    PropertyReference createPropertyReference(
        String path,
        Consumer<PropertyTreeChangeEvent> changeListener,
        Set<Origin> origins
    );

    /**
     * {@inheritDoc}
     * <p>
     * This implementation looks up the audit profile from the underlying {@link #getSession() session}.
     */
    @Override
    @Nonnull
    default Optional<AuditProfile> getAuditProfile() {
        // The audit profile is resolved by project name on every call, never cached. A project
        // with no profile gives an empty Optional.
        Session session = getSession();
        GatewayContext gatewayContext = session.getGatewayContext();
        AuditManager auditManager = gatewayContext.getAuditManager();
        String projectName = session.getProjectName();
        AuditProfile auditProfile = auditManager.getProfileForProject(projectName);
        return Optional.ofNullable(auditProfile);
    }

}
