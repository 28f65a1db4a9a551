/*
 * Maps action type IDs to factories and turns an action configuration into a runnable action.
 * createAction looks up the factory by the configuration's type. If no factory is registered for
 * that type, it uses one that logs a warning and builds a do-nothing action. The result is wrapped
 * in a permission check unless the element's session is a designer session. Any exception while
 * building yields a BrokenAction instead, so callers always receive an Action and never see a
 * factory failure.
 */
package com.garvozo.perspective.gateway.action;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.gateway.api.Action;
import com.garvozo.perspective.gateway.api.ActionContext;
import com.garvozo.perspective.gateway.api.ActionFactory;
import com.garvozo.perspective.gateway.api.ActionRegistry;
import com.garvozo.perspective.gateway.api.SessionScope;

import java.util.HashMap;
import java.util.Map;

import org.python.core.PyObject;

public class ActionRegistryImpl implements ActionRegistry {

    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "action.registry");

    private final Map<String, ActionFactory> actions = new HashMap<>();

    {
        // The instance initializer runs for every registry before the constructor body, so each
        // registry starts with the script and auth-challenge types. Registering either of them
        // again throws.
        register("script", ScriptAction.FACTORY);
        register(AuthChallengeAction.ID, AuthChallengeAction.FACTORY);
    }

    @Override
    public void register(String typeId, ActionFactory factory) {
        // putIfAbsent keeps the first factory, and a non-null return means the ID was already
        // taken. For example, a second register("script", f) leaves the built-in factory in place
        // and throws.
        ActionFactory existingFactory = actions.putIfAbsent(typeId, factory);
        if (existingFactory != null) {
            throw new IllegalArgumentException(String.format("Action type \"%s\" already registered.", typeId));
        }
    }

    public Action createAction(ActionContext context) {
        ActionConfig config = context.getConfig();

        ActionFactory factory = actions.getOrDefault(config.type, MissingAction.FACTORY);

        try {
            // If we're in a designer session, ignore permissions configs
            SessionScope scope = context.getComponent().getSession().scope();
            boolean isDesigner = scope == SessionScope.Designer;

            Action action = factory.create(context);
            // Only non-designer sessions get SecuredAction, which checks the configured
            // permissions each time the action runs rather than when it is created.
            return isDesigner ? action : new SecuredAction(action, context.getComponent(), config.getPermissions());
        } catch (Exception ex) {
            log.warnf("Unable to create action \"%s\"", config.type, ex);
            return new BrokenAction(config);
        }
    }

    private static class MissingAction implements Action {
        static final ActionFactory FACTORY = context -> {
            log.warnf("Found action configuration for missing action type \"%s\"", context.getConfig().type);
            return new MissingAction();
        };

        @Override
        public void runAction(PyObject event) {
            // Do nothing
        }
    }

    private static class BrokenAction implements Action {

        private final ActionConfig config;

        public BrokenAction(ActionConfig config) {
            this.config = config;
        }

        @Override
        public void runAction(PyObject event) {
            log.debugf("Action of type \"%s\" triggered, but it's factory failed to create it.", config.type);
        }
    }
}
