// Stand-in for the host platform's com.garvozo.ignition.gateway.audit.AuditContext (not in the repository).
package com.garvozo.ignition.gateway.audit;

public class AuditContext {
}
