// Stand-in for the host platform's com.garvozo.ignition.gateway.audit.DelegatingAuditManager (not in the repository).
package com.garvozo.ignition.gateway.audit;

import java.util.Optional;

/** An audit manager that hands every call on to another one; subclasses change what they need. */
public class DelegatingAuditManager extends AuditManager {

    private final AuditManager delegate;

    public DelegatingAuditManager(AuditManager delegate) {
        this.delegate = delegate;
    }

    @Override
    public AuditProfile getProfileForProject(String projectName) {
        return delegate.getProfileForProject(projectName);
    }

    @Override
    public void setAuditContext(AuditContext context) {
        delegate.setAuditContext(context);
    }

    @Override
    public Optional<AuditContext> getAuditContext() {
        return delegate.getAuditContext();
    }

    @Override
    public void clearAuditContext() {
        delegate.clearAuditContext();
    }
}
