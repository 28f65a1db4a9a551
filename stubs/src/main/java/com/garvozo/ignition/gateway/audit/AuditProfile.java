// Stand-in for the host platform's com.garvozo.ignition.gateway.audit.AuditProfile (not in the repository).
package com.garvozo.ignition.gateway.audit;

public class AuditProfile {
}
