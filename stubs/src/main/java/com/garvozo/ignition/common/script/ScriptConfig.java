// Stand-in for the host platform's com.garvozo.ignition.common.script.ScriptConfig (not in the repository).
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.script.message.MessageHandlerKey;

import java.util.HashMap;
import java.util.Map;

/** A project's event scripts: startup, shutdown and the message handlers by key. */
public class ScriptConfig {

    protected String startupScript = "";
    protected String shutdownScript = "";
    protected Map<MessageHandlerKey, String> messageHandlerScripts = new HashMap<>();

    public String getStartupScript() {
        return startupScript;
    }

    public void setStartupScript(String startupScript) {
        this.startupScript = startupScript;
    }

    public String getShutdownScript() {
        return shutdownScript;
    }

    public void setShutdownScript(String shutdownScript) {
        this.shutdownScript = shutdownScript;
    }

    public Map<MessageHandlerKey, String> getMessageHandlerScripts() {
        return messageHandlerScripts;
    }

    public void setMessageHandlerScripts(Map<MessageHandlerKey, String> messageHandlerScripts) {
        this.messageHandlerScripts = messageHandlerScripts;
    }
}
