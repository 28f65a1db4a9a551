// Stand-in for the host platform's com.garvozo.ignition.gateway.audit.AuditContext (not in the repository).
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.audit.AuditRecord;

import java.util.Date;
import java.util.function.UnaryOperator;

/** Who does an audited action, from where, and when. */
public class AuditContext {

    private final String actor;
    private final String host;
    private final QualifiedPath path;
    private final int scope;
    private final Date timestamp;

    private AuditContext(Builder b) {
        this.actor = b.actor;
        this.host = b.host;
        this.path = b.path;
        this.scope = b.scope;
        this.timestamp = b.timestamp;
    }

    /** A record builder that starts from this context's actor, host, path, scope and time. */
    public AuditRecord.Builder toRecordBuilder() {
        return new AuditRecord.Builder()
            .setActor(actor)
            .setActorHost(host)
            .setOriginatingContext(scope)
            .setOriginatingSystem(path == null ? null : String.valueOf(path))
            .setTimestamp(timestamp);
    }

    public static class Builder {
        private String actor;
        private String host;
        private QualifiedPath path;
        private int scope;
        private Date timestamp;

        public Builder setActor(String actor) {
            this.actor = actor;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPath(QualifiedPath path) {
            this.path = path;
            return this;
        }

        /** Replaces the path with the function's result (from an empty path when none is set). */
        public Builder extendPath(UnaryOperator<QualifiedPath> extender) {
            this.path = extender.apply(path == null ? QualifiedPath.of() : path);
            return this;
        }

        public Builder setScope(int scope) {
            this.scope = scope;
            return this;
        }

        public Builder setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public AuditContext build() {
            return new AuditContext(this);
        }
    }
}
