/*
 * Editable form of an EventConfig: each group maps to a MutableEventGroup, which maps event names
 * to an ActionListModel, so each event's actions can be edited in place. The editor frame fetches
 * models with getOrCreateModel, queries isConfigured and isAltered while rendering, and on apply
 * calls getEventConfig and then clearAltered. Events and groups without actions are dropped when
 * an EventConfig is built, while their empty models stay here.
 */
package com.garvozo.perspective.designer.workspace.actioneditor;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.common.config.EventConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class MutableEventConfig {

    // map of Event Group (e.g. "component") to Map of Event Name (e.g. "onActionPerformed") to List of ActionConfig
    private final Map<String, MutableEventGroup> groups = new HashMap<>();

    MutableEventConfig(@Nullable EventConfig config) {
        if (config != null) {
            config.eventGroups.forEach((groupName, map) -> {
                groups.put(groupName, new MutableEventGroup(map));
            });
        }
    }

    /**
     * Builds a new EventConfig from the current lists; a group whose events all lack actions is
     * left out, e.g. selecting an event without adding anything creates an empty model that never
     * reaches the output.
     */
    public EventConfig getEventConfig() {
        EventConfig config = new EventConfig();
        groups.forEach((groupName, group) -> {
            Multimap<String, ActionConfig> map = group.getConfigMap();
            if (!map.isEmpty()) {
                config.eventGroups.put(groupName, map);
            }
        });
        return config;
    }

    public void clearAltered() {
        groups.values().forEach(MutableEventGroup::clearAltered);
    }

    /**
     * False for an event with no model yet, that is one never selected and absent from the
     * original config.
     */
    public boolean isConfigured(EventTreeNode node) {
        return find(node.getEventGroup(), node.getEventDescriptor().getName())
                .map(ActionListModel::isConfigured).orElse(false);
    }

    public boolean isAltered(EventTreeNode node) {
        return find(node.getEventGroup(), node.getEventDescriptor().getName())
            .map(ActionListModel::isAltered).orElse(false);
    }

    private Optional<ActionListModel> find(String eventGroup, String eventName) {
        MutableEventGroup group = groups.get(eventGroup);
        if (group != null) {
            return Optional.ofNullable(group.getModel(eventName));
        }
        return Optional.empty();
    }

    /**
     * Creates the missing group and model on demand, so a repeated call for the same group and
     * event returns the same shared model.
     */
    public ActionListModel getOrCreateModel(String eventGroup, String eventName) {
        return groups.computeIfAbsent(eventGroup,
            name -> new MutableEventGroup(null)).getOrCreateModel(eventName);
    }

    private static class MutableEventGroup {

        Map<String, ActionListModel> events = new HashMap<>();

        /**
         * Copies each event's action collection from the multimap into its own list model; a null
         * multimap gives an empty group.
         */
        MutableEventGroup(@Nullable Multimap<String, ActionConfig> config) {
            if (config != null) {
                for (String eventName : config.keySet()) {
                    Collection<ActionConfig> eventConfig = config.get(eventName);
                    events.put(eventName, new ActionListModel(eventConfig));
                }
            }
        }

        /**
         * ArrayListMultimap keeps each event's actions in list order; events with no actions are
         * skipped.
         */
        public Multimap<String, ActionConfig> getConfigMap() {
            ArrayListMultimap<String, ActionConfig> map = ArrayListMultimap.create();
            events.forEach((eventName, model) -> {
                if (model.isConfigured()) {
                    map.putAll(eventName, model.getActions());
                }
            });
            return map;
        }

        public void clearAltered() {
            events.values().forEach(ActionListModel::clearAltered);
        }

        public ActionListModel getModel(String eventName) {
            return events.get(eventName);
        }

        public ActionListModel getOrCreateModel(String eventName) {
            return events.computeIfAbsent(eventName, name -> new ActionListModel(null));
        }
    }
}
