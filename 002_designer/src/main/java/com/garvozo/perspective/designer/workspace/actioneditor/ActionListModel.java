/*
 * Ordered, editable list of action configs for one event, exposed as a Swing list model so
 * listeners hear about inserts, removals and reorders. A second list kept as a baseline lets it
 * tell whether the event has unapplied changes.
 */
package com.garvozo.perspective.designer.workspace.actioneditor;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;

import org.apache.commons.lang3.StringUtils;

public class ActionListModel extends AbstractListModel<ActionConfig> {
    
    private final List<ActionConfig> actions;
    /**
     * Baseline for isAltered; both lists start as copies of the constructor's collection, and a
     * null collection leaves both empty.
     */
    private final List<ActionConfig> originalConfiguration;

    public ActionListModel(Collection<ActionConfig> initialCollection) {
        actions = new ArrayList<>();
        originalConfiguration = new ArrayList<>();
        
        if (initialCollection != null) {
            actions.addAll(initialCollection);
            originalConfiguration.addAll(initialCollection);
        }
    }
    
    public List<ActionConfig> getActions() {
        return new ArrayList<>(actions);
    }
    
    public boolean isConfigured() {
        // have we defined some actions here at all?
        return actions.size() > 0;
    }
    
    /**
     * Uses order-sensitive List.equals with ActionConfig equality: turning [A, B] into [B, A]
     * counts as altered, and moving it back does not.
     */
    public boolean isAltered() {
        // compare current list with the initial config
        return !actions.equals(originalConfiguration);
    }
    
    public void clearAltered() {
        originalConfiguration.clear();
        originalConfiguration.addAll(actions);
    }
    
    public boolean hasIndex(int index) {
        return index >= 0 && index < actions.size();
    }

    /**
     * Appends a config for the delegate's scope and type, with flags true, false, false, empty
     * JSON properties and default permissions, and returns its index, e.g. 2 when two actions
     * already exist.
     */
    public int add(ActionDesignDelegate delegate) {
        ActionConfig newConfig = new ActionConfig(
            delegate.getScope(),
            delegate.getTypeId(),
            true,
            false,
            false,
            new JsonObject(),
            PermissionsConfig.DEFAULT
        );

        int i = actions.size();
        actions.add(newConfig);
        fireIntervalAdded(this, i, i);
        return i;
    }

    public void delete(int index) {
        actions.remove(index);
        fireIntervalRemoved(this, index, index);
    }
    
    /**
     * Needs index of at least 1; the action at 3 moves to 2 and the change event covers rows 2 and
     * 3.
     */
    public void moveUp(int index) {
        ActionConfig config = actions.remove(index);
        actions.add(index - 1, config);
        fireContentsChanged(this, index - 1, index);
    }
    
    /**
     * Needs index below the last position; the change event covers the old and new rows.
     */
    public void moveDown(int index) {
        ActionConfig config = actions.remove(index);
        actions.add(index + 1, config);
        fireContentsChanged(this, index + 1, index);
    }
    
    public void setAction(int index, ActionConfig config) {
        ActionConfig current = actions.get(index);
        // No event fires when the new config equals the current one, so no-op edits do not notify
        // listeners.
        if (!Objects.equals(current, config)) {
            actions.set(index, config);
            fireContentsChanged(this, index, index);
        }
    }

    @Override
    public String toString() {
        List<String> strings = new ArrayList<>(actions.size());
        for (int i = 0; i < actions.size(); i++) {
            // Yields text such as 0:typeA, 1:typeB.
            strings.add(String.format("%d:%s", i, actions.get(i).type));
        }
        return StringUtils.join(strings, ", ");
    }

    /* List Model Methods */

    @Override
    public int getSize() {
        return actions.size();
    }
    
    @Override
    public ActionConfig getElementAt(int index) {
        return actions.get(index);
    }
    
}
