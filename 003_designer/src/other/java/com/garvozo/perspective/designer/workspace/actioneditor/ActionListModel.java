/*
 * Swing list model of the actions configured for one event, plus a snapshot of the list as last
 * applied so the editor frame can tell whether the event has any actions and whether it changed.
 * Each add, delete, move and replace fires the matching list-data event, which the frame's holder
 * listens to for repainting its tree node.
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

    private final List<ActionConfig> actions = new ArrayList<>();
    /**
     * Snapshot compared in isAltered; refilled from the current list by clearAltered after an
     * apply.
     */
    private final List<ActionConfig> originalConfiguration = new ArrayList<>();

    public ActionListModel(Collection<ActionConfig> initialCollection) {
        if (initialCollection != null) {
            actions.addAll(initialCollection);
            originalConfiguration.addAll(initialCollection);
        }
    }

    /**
     * Returns a copy, so callers cannot change the list without the events firing.
     */
    public List<ActionConfig> getActions() {
        return new ArrayList<>(actions);
    }

    public boolean isConfigured() {
        return !actions.isEmpty();
    }

    /**
     * Element-wise equals comparison, so moving an action away and back again counts as unaltered.
     */
    public boolean isAltered() {
        return !actions.equals(originalConfiguration);
    }

    public void clearAltered() {
        originalConfiguration.clear();
        originalConfiguration.addAll(actions);
    }

    // region ListModel commands
    public boolean hasIndex(int index) {
        return index >= 0 && index < actions.size();
    }

    /**
     * Appends a new action of the delegate's scope and type with fixed default flags, empty
     * properties and default permissions, and returns its index, e.g. 2 for a list that held two
     * actions.
     */
    public int add(ActionDesignDelegate delegate) {
        ActionConfig newConfig = new ActionConfig(
            delegate.getScope(), delegate.getTypeId(), true, false,
            false, new JsonObject(), PermissionsConfig.DEFAULT);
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
     * Moves the action one place earlier; index must be at least 1, since index - 1 is used as the
     * insert position.
     */
    public void moveUp(int index) {
        ActionConfig config = actions.remove(index);
        actions.add(index - 1, config);
        fireContentsChanged(this, index - 1, index);
    }

    /**
     * Moves the action one place later; index must be at most size - 2 so index + 1 is a valid
     * insert position after the removal.
     */
    public void moveDown(int index) {
        ActionConfig config = actions.remove(index);
        actions.add(index + 1, config);
        fireContentsChanged(this, index + 1, index);
    }

    /**
     * Fires only when the new config differs, so setting an equal value leaves the list and
     * listeners untouched.
     */
    public void setAction(int index, ActionConfig config) {
        ActionConfig current = actions.get(index);
        if (!Objects.equals(current, config)) {
            actions.set(index, config);
            fireContentsChanged(this, index, index);
        }
    }
    // endregion

    @Override
    public String toString() {
        // Formats as index:type pairs, e.g. two actions give "0:typeA, 1:typeB".
        List<String> strings = new ArrayList<>(actions.size());
        for (int i = 0; i < actions.size(); i++) {
            strings.add(String.format("%d:%s", i, actions.get(i).type));
        }
        return StringUtils.join(strings, ", ");
    }

    // region ListModel boilerplate
    @Override
    public int getSize() {
        return actions.size();
    }

    @Override
    public ActionConfig getElementAt(int index) {
        return actions.get(index);
    }
    // endregion

    public int indexOf(ActionConfig config) {
        return actions.indexOf(config);
    }
}
