package com.garvozo.perspective.common.config;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * A message handler script and the scopes it listens on; all scopes are false with the no-arg
 * constructor, so it receives nothing until one is set.
 */
public class MessageHandlerConfig {
    public String messageType; // message type name (ex. "customEvent", "someImportantMessageType", or "custom:message:type")
    public String script; // handler script
    public boolean sessionScope; // if true: handles messages sent with session scope
    public boolean pageScope; // if true: handles messages sent with page scope
    public boolean viewScope; // if true: handles messages sent with view scope


    public MessageHandlerConfig() {
    }

    public MessageHandlerConfig(String messageType, String script, boolean session, boolean page, boolean view) {
        this.messageType = messageType;
        this.script = script;
        this.sessionScope = session;
        this.pageScope = page;
        this.viewScope = view;
    }

    @Override
    public boolean equals(Object obj) {
        // Null input yields false through instanceof.
        if (obj instanceof MessageHandlerConfig) {
            MessageHandlerConfig that = (MessageHandlerConfig) obj;
            return new EqualsBuilder()
                .append(this.messageType, that.messageType)
                .append(this.script, that.script)
                .append(this.sessionScope, that.sessionScope)
                .append(this.pageScope, that.pageScope)
                .append(this.viewScope, that.viewScope)
                .build();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, covering the same five fields.
        return Objects.hash(this.messageType, this.script, this.sessionScope, this.pageScope, this.viewScope);
    }
}
