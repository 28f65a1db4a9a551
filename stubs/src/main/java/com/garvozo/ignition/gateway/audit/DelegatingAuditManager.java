// Stand-in for the host platform's com.garvozo.ignition.gateway.audit.DelegatingAuditManager (not in the repository).
package com.garvozo.ignition.gateway.audit;

public class DelegatingAuditManager {
}
