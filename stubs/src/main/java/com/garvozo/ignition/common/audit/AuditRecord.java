// Stand-in for the host platform's com.garvozo.ignition.common.audit.AuditRecord (not in the repository).
package com.garvozo.ignition.common.audit;

import java.util.Date;

/** One audited action. */
public class AuditRecord {

    private final String action;
    private final String actionTarget;
    private final String actionValue;
    private final String actor;
    private final String actorHost;
    private final int originatingContext;
    private final String originatingSystem;
    private final Date timestamp;

    private AuditRecord(Builder b) {
        this.action = b.action;
        this.actionTarget = b.actionTarget;
        this.actionValue = b.actionValue;
        this.actor = b.actor;
        this.actorHost = b.actorHost;
        this.originatingContext = b.originatingContext;
        this.originatingSystem = b.originatingSystem;
        this.timestamp = b.timestamp;
    }

    public static class Builder {
        private String action;
        private String actionTarget;
        private String actionValue;
        private String actor;
        private String actorHost;
        private int originatingContext;
        private String originatingSystem;
        private Date timestamp;

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setActionTarget(String actionTarget) {
            this.actionTarget = actionTarget;
            return this;
        }

        public Builder setActionValue(String actionValue) {
            this.actionValue = actionValue;
            return this;
        }

        public Builder setActor(String actor) {
            this.actor = actor;
            return this;
        }

        public Builder setActorHost(String actorHost) {
            this.actorHost = actorHost;
            return this;
        }

        public Builder setOriginatingContext(int originatingContext) {
            this.originatingContext = originatingContext;
            return this;
        }

        public Builder setOriginatingSystem(String originatingSystem) {
            this.originatingSystem = originatingSystem;
            return this;
        }

        public Builder setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public AuditRecord build() {
            return new AuditRecord(this);
        }
    }
}
