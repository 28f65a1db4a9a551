// Stand-in for the host platform's com.garvozo.ignition.gateway.audit.AuditManager (not in the repository).
package com.garvozo.ignition.gateway.audit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuditManager {

    private final ThreadLocal<AuditContext> auditContext = new ThreadLocal<>();

    /** The audit profile each project records to; the host fills it from the project settings. */
    private final Map<String, AuditProfile> projectProfiles = new ConcurrentHashMap<>();

    /** The project's audit profile, or null when the project audits nothing. */
    public AuditProfile getProfileForProject(String projectName) {
        return projectName == null ? null : projectProfiles.get(projectName);
    }

    /** Audit records written on this thread use the given context until it is cleared. */
    public void setAuditContext(AuditContext context) {
        auditContext.set(context);
    }

    public java.util.Optional<AuditContext> getAuditContext() {
        return java.util.Optional.ofNullable(auditContext.get());
    }

    public void clearAuditContext() {
        auditContext.remove();
    }
}
