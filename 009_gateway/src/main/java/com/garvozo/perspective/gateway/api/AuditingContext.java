/*
 * Writes an audit record through the context's audit profile, if one is present.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;

import java.util.Date;
import java.util.Optional;

import javax.annotation.Nonnull;

public interface AuditingContext {

    @Nonnull
    AuditContext.Builder getAuditSnapshot();

    @Nonnull
    Optional<AuditProfile> getAuditProfile();

    /**
     * Does nothing, and skips getAuditSnapshot, when getAuditProfile is empty. Otherwise the
     * snapshot builder gets the scope and the current time. It is then turned into a record
     * carrying the given action name, target and value, and passed to the profile.
     */
    default void audit(String actionName, String actionTarget, String actionValue) {
        getAuditProfile().ifPresent(auditProfile -> {
            AuditContext.Builder contextBuilder = getAuditSnapshot();

            // This is a session audit event; set its audit scope.
            contextBuilder.setScope(1);
            contextBuilder.setTimestamp(new Date());

            AuditContext auditContext = contextBuilder.build();

            auditProfile.audit(
                auditContext
                    .toRecordBuilder()
                    .setAction(actionName)
                    .setActionTarget(actionTarget)
                    .setActionValue(actionValue)
                .build()
            );
        });
    }
}
