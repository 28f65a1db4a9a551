// Stand-in for the host platform's com.garvozo.ignition.gateway.audit.AuditProfile (not in the repository).
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.audit.AuditRecord;

import java.util.ArrayList;
import java.util.List;

/** Keeps the audit records written to it. */
public class AuditProfile {

    private final List<AuditRecord> records = new ArrayList<>();

    public synchronized void audit(AuditRecord record) {
        records.add(record);
    }
}
