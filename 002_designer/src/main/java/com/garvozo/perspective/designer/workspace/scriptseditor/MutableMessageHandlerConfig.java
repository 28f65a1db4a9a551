/*
 * Holds an editable copy of a message handler config. The constructor copies the five fields out
 * of a MessageHandlerConfig, the setters change them, and getConfig builds a fresh config from the
 * current values. Each setter compares the new value with the old one. Only when they differ does
 * it store the value, mark the copy as changed and call fireStateChanged. Setting the same value
 * again does nothing.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.perspective.common.config.MessageHandlerConfig;

class MutableMessageHandlerConfig extends AbstractChangeable {
    private String messageType;
    private String script;
    private boolean sessionScope;
    private boolean pageScope;
    private boolean viewScope;
    /**
     * Dirty flag for unsaved edits. It starts false on a fresh copy, any setter that really
     * changes a value sets it true, and only setChanged clears it.
     */
    private boolean changed = false;

    public MutableMessageHandlerConfig(MessageHandlerConfig config){
        this.messageType = config.messageType;
        this.script = config.script;
        this.sessionScope = config.sessionScope;
        this.pageScope = config.pageScope;
        this.viewScope = config.viewScope;
    }

    public MessageHandlerConfig getConfig(){
        return new MessageHandlerConfig(messageType, script, sessionScope, pageScope, viewScope);
    }

    /**
     * Fires a state change only when the flag actually flips, so calling setChanged(false) on a
     * copy that is already clean notifies nobody.
     */
    public void setChanged(boolean b) {
        if (changed != b) {
            changed = b;
            fireStateChanged();
        }
    }

    public boolean isChanged() {
        return changed;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        // Objects.equal handles null on either side, so setting a null type over a null type
        // counts as no change.
        if (!Objects.equal(this.messageType, messageType)) {
            this.messageType = messageType;
            changed = true;
            fireStateChanged();
        }
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        if (!Objects.equal(this.script, script)) {
            this.script = script;
            changed = true;
            fireStateChanged();
        }
    }

    public boolean isSessionScope() {
        return sessionScope;
    }

    public void setSessionScope(boolean b) {
        if (!Objects.equal(this.sessionScope, b)) {
            this.sessionScope = b;
            changed = true;
            fireStateChanged();
        }
    }

    public boolean isPageScope() {
        return pageScope;
    }

    public void setPageScope(boolean b) {
        if (!Objects.equal(this.pageScope, b)) {
            this.pageScope = b;
            changed = true;
            fireStateChanged();
        }
    }

    public boolean isViewScope() {
        return viewScope;
    }

    public void setViewScope(boolean b) {
        if (!Objects.equal(this.viewScope, b)) {
            this.viewScope = b;
            changed = true;
            fireStateChanged();
        }
    }
}
