// Stand-in for the host platform's com.garvozo.ignition.gateway.audit.AuditAction (not in the repository).
package com.garvozo.ignition.gateway.audit;

/** Kinds of audited actions. */
public enum AuditAction {
    TagWrite
}
