/*
 * What a binding sees of its host: the target element and property, publishing and the last value.
 * The session, executors, scheduler and audit profile are all derived by walking from the target
 * element to its session and on to the PerspectiveContext.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.perspective.common.api.PropertyKey;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;

public interface BindingContext extends AuditingContext, LoggingContext {

    PerspectiveElement getTargetElement();

    PropertyKey getTargetProperty();

    /**
     * The one-argument form always publishes with immediate set to false.
     */
    default void publish(QualifiedValue value) {
        publish(value, false);
    }

    void publish(QualifiedValue value, boolean immediate);

    void processPublishedValue();

    QualifiedValue getLastValue();

    default Session getSession() {
        return getTargetElement().getSession();
    }

    default ExecutorService getExecutorService() {
        return getTargetElement().getSession().getPerspectiveContext().getExecutorService();
    }

    default ScheduledExecutorService getScheduler() {
        return getTargetElement().getSession().getPerspectiveContext().getScheduler();
    }

    /**
     * Reuses the target element's audit profile lookup instead of resolving one separately.
     */
    @Override
    @Nonnull
    default Optional<AuditProfile> getAuditProfile() {
        return getTargetElement().getAuditProfile();
    }

}
