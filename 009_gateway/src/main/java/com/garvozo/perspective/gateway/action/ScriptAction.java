/*
 * Runs a user script as an action. The factory takes the script text from the config's "script"
 * entry and hands it to the helper base class with the signature runAction(self, event). Each run
 * invokes it with the element converted to a Python object as self and the event as passed in.
 * Between startup and shutdown, the action subscribes to script library change events on the
 * session's event manager, handled by the helper's onScriptLibraryChange.
 */
package com.garvozo.perspective.gateway.action;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.api.Action;
import com.garvozo.perspective.gateway.api.ActionContext;
import com.garvozo.perspective.gateway.api.ActionFactory;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.event.ScriptLibChangeEvent;
import com.garvozo.perspective.gateway.script.ScriptFunctionHelper;

import java.util.Optional;

import org.python.core.Py;
import org.python.core.PyObject;

public class ScriptAction extends ScriptFunctionHelper implements Action {

    public static final String SCRIPT_KEY = "script";

    public static final ActionFactory FACTORY = context -> {
        JsonObject config = context.getConfig().config;
        // A config without a "script" entry makes get return null and getAsString throw, which
        // fails creation of the action.
        String script = config.get(SCRIPT_KEY).getAsString();
        return new ScriptAction(context, script);
    };

    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "actions.script");

    private final ActionContext context;
    private EventManager.Subscription scriptLibChangeSubscription;

    public ScriptAction(ActionContext context, String script) {
        super("runAction(self, event)", script);
        this.context = context;
    }

    @Override
    public void startup() {
        // Subscribe to ScriptLibChangeEvents, which trigger cache clears
        scriptLibChangeSubscription = context
            .getComponent()
            .getSession()
            .getEventManager()
            .subscribe(ScriptLibChangeEvent.class, this::onScriptLibraryChange);
    }

    @Override
    public void shutdown() {
        // Unsubscribe from ScriptLibChangeEvents, which trigger cache clears
        Optional.ofNullable(scriptLibChangeSubscription).ifPresent(EventManager.Subscription::unsubscribe);
    }

    @Override
    protected LoggerEx getLog() {
        return log;
    }

    @Override
    protected String getDescription() {
        // For example, group "dom" and name "onClick" on an element at path P give "action
        // 'dom.onClick' on P".
        return String.format(
            "action '%s.%s' on %s",
            context.getEventGroup(),
            context.getEventName(),
            getComponent().getQualifiedPath()
        );
    }

    @Override
    public PerspectiveElement getComponent() {
        return context.getComponent();
    }

    @Override
    public void runAction(PyObject event) {
        super.invoke(Py.java2py(context.getComponent()), event);
    }
}
