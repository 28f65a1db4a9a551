/*
 * Holds the action design delegates for the designer in a LinkedHashMap keyed by each delegate's
 * type id. The constructor registers eighteen built-in delegates. getActionTypes returns them in
 * registration order. find looks one up by type id and returns empty when none is registered.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.DesignerActionRegistry;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class DesignerActionRegistryImpl implements DesignerActionRegistry {

    private final Map<String, ActionDesignDelegate> actions;

    public DesignerActionRegistryImpl() {
        actions = new LinkedHashMap<>();
        registerAction(new AccelerometerActionDesignDelegate());
        registerAction(new AlterLoggingActionDesignDelegate());
        registerAction(new AlterDockActionDesignDelegate());
        registerAction(new DebugActionDesignDelegate());
        registerAction(new DockActionDesignDelegate());
        registerAction(new FullscreenActionDesignDelegate());
        registerAction(new LoginActionDesignDelegate());
        registerAction(new LogoutActionDesignDelegate());
        registerAction(new AuthChallengeActionDesignDelegate());
        registerAction(new NavActionDesignDelegate());
        registerAction(new PrintActionDelegate());
        registerAction(new PopupActionDesignDelegate());
        registerAction(new RefreshActionDesignDelegate());
        registerAction(new BarcodeActionDesignDelegate());
        registerAction(new NfcNdefActionDesignDelegate());
        registerAction(new ScriptActionDesignDelegate());
        registerAction(new ThemeActionDesignDelegate());
        registerAction(new WorkstationModeActionDesignDelegate());
    }

    @Override
    public void registerAction(ActionDesignDelegate action) {
        // A later delegate with the same type id replaces the earlier one but keeps the first
        // insertion position, as LinkedHashMap does on re-put.
        actions.put(action.getTypeId(), action);
    }

    public Optional<ActionDesignDelegate> find(String typeId) {
        return Optional.ofNullable(actions.get(typeId));
    }

    public Collection<ActionDesignDelegate> getActionTypes() {
        // Returns the map's live values view, not a copy, so later registrations appear in it.
        return actions.values();
    }
}
