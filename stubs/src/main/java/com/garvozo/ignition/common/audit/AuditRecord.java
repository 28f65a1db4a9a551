// Stand-in for the host platform's com.garvozo.ignition.common.audit.AuditRecord (not in the repository).
package com.garvozo.ignition.common.audit;

public class AuditRecord {
}
