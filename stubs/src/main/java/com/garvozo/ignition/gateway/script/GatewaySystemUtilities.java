// Stand-in for the host platform's com.garvozo.ignition.gateway.script.GatewaySystemUtilities (not in the repository).
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchEvent;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.python.core.PyDictionary;
import org.python.core.PyObject;

/** The gateway's {@code system.util} script functions that the module's sessions reach. */
public class GatewaySystemUtilities {

    /** The locale of the user that the code on this thread runs for. */
    public static final ThreadLocal<Locale> LOCAL_LOCALE = new ThreadLocal<>();

    /** The gateway context of the code running on this thread. */
    public static final ThreadLocal<GatewayContext> WRAPPED_CONTEXT = new ThreadLocal<>();

    private static final String[] FILTERS = {"scope", "clientSessionId", "user", "hasRole", "hostName"};

    private final GatewayContext context;

    public GatewaySystemUtilities(GatewayContext context) {
        this.context = context;
    }

    /**
     * {@code system.util.sendMessage(project, messageHandler, payload, scope, clientSessionId, user, hasRole, hostName)}:
     * hands the message to each module hook that handles session messages; answers what they report.
     */
    @KeywordArgs(names = {"project", "messageHandler", "payload", "scope", "clientSessionId", "user", "hasRole", "hostName"},
        types = {String.class, String.class, PyObject.class, String.class, String.class, String.class, String.class, String.class})
    public List<String> sendMessage(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GatewaySystemUtilities.class, "sendMessage");
        Properties filterParams = new Properties();
        for (String filter : FILTERS) {
            if (args.getStringArg(filter) != null) {
                filterParams.setProperty(filter, args.getStringArg(filter));
            }
        }
        PyObject payload = args.get("payload") == null ? new PyDictionary() : (PyObject) args.get("payload");
        SessionMessageDispatchEvent event = new SessionMessageDispatchEvent(args.getStringArg("project"),
            args.getStringArg("messageHandler"), payload, filterParams);
        List<String> results = new ArrayList<>();
        context.getModuleManager().getModules().stream()
            .filter(module -> module.getHook() instanceof SessionMessageDispatchHandler)
            .forEach(module -> results.addAll(((SessionMessageDispatchHandler) module.getHook()).handleMessage(event)));
        return results;
    }
}
