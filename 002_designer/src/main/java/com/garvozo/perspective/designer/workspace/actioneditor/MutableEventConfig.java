/*
 * Working copy of event-action configuration, indexed by group key and then event name, with one
 * ActionListModel per event. It is seeded from an existing EventConfig and hands out models lazily
 * as events are opened. It answers the configured and altered checks used to render tree nodes,
 * and converts back into a fresh EventConfig on apply.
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

import javax.annotation.Nullable;

/**
 * Representation of the entire configuration of events/actions for a particular scope.
 * Frame can confirm if an event is marked "altered", for tree rendering.
 */
public class MutableEventConfig {
    
    private final Map<String, MutableEventGroup> groups;
    
    MutableEventConfig(@Nullable EventConfig config) {
        groups = new HashMap<>();
        
        if (config != null) {
            // Each group's multimap becomes a MutableEventGroup with one list model per event
            // name.
            config.eventGroups.forEach((groupName, map) -> groups.put(groupName, new MutableEventGroup(map)));
        }
    }
    
    /**
     * Builds a new EventConfig rather than exposing internal state; events without actions and
     * groups left empty are omitted, so events that were only browsed do not appear.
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
    
    public boolean isConfigured(EventTreeNode node) {
        return find(node.getEventGroup(), node.getEventDescriptor().getName())
            .map(ActionListModel::isConfigured)
            .orElse(false);
    }
    
    public boolean isAltered(EventTreeNode node) {
        return find(node.getEventGroup(), node.getEventDescriptor().getName())
            .map(ActionListModel::isAltered)
            .orElse(false);
    }
    
    /**
     * Empty when either the group or the event has no model yet, which isConfigured and isAltered
     * read as false.
     */
    private Optional<ActionListModel> find(String eventGroup, String eventName) {
        MutableEventGroup group = groups.get(eventGroup);
        if (group != null) {
            return Optional.ofNullable(group.getModel(eventName));
        } else {
            return Optional.empty();
        }
    }
    
    /**
     * Creates the group and model on first request and returns the same instance afterwards, so
     * edits to an event accumulate in one model.
     */
    public ActionListModel getOrCreateModel(String eventGroup, String eventName) {
        return groups.computeIfAbsent(eventGroup, name -> new MutableEventGroup(null))
            .getOrCreateModel(eventName);
    }
    
    private static class MutableEventGroup {
        Map<String, ActionListModel> events = new HashMap<>();
        
        MutableEventGroup(@Nullable Multimap<String, ActionConfig> config) {
            if (config != null) {
                for (String eventName : config.keySet()) {
                    // Multimap.get yields every action stored under that event name, and
                    // ActionListModel copies them.
                    Collection<ActionConfig> eventConfig = config.get(eventName);
                    events.put(eventName, new ActionListModel(eventConfig));
                }
            }
        }
        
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
