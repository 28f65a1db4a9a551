/*
 * Turns a property value holding a map of alarm query settings into an EnumMap keyed by Filter.
 * The constructor keeps the incoming map, or an empty one when the value isn't a qualified value
 * map. The add methods read from that map, put entries into propFilters and return this so calls
 * can be chained, and build hands back a copy. addConditions stores comma-split String arrays for
 * source, display path and provider, and addPriorities stores an AlarmPriority array. The
 * remaining add methods store nothing.
 */
package com.garvozo.perspective.gateway.components.alarmtables;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.metro.utils.StringUtils;
import com.garvozo.perspective.gateway.property.PropertyTree;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/*
 * This helper class manages building EnumMaps of alarm query filters pulled from component Properties
 */
public class QueryFilterBuilder {
    /**
     * Accumulates the results of the add calls; putting the same key twice keeps the last value.
     */
    final EnumMap<Filter, Object> propFilters;
    /**
     * Settings read by the add methods; it stays an empty map when the constructor's value isn't a
     * qualified value map, and then every add call adds nothing.
     */
    HashMap<String, QualifiedValue> filters = new HashMap<>();

    QueryFilterBuilder(@Nonnull QualifiedValue queryFilters) {
        if (PropertyTree.isQualifiedValueMap(queryFilters.getValue()))
            this.filters = (HashMap<String, QualifiedValue>) queryFilters.getValue();

        this.propFilters = new EnumMap<Filter, Object>(Filter.class);
    }

    /*
     * Builder helper functions
     */
    EnumMap<Filter, Object> build() {
        // EnumMap.clone is shallow: later add calls don't alter the returned map, but the arrays
        // inside it are shared with the builder.
        return this.propFilters.clone();
    }

    @SuppressWarnings("unchecked")
    QueryFilterBuilder addConditions() {
        QualifiedValue c = filters.get("conditions");

        // Missing or non-map conditions leave propFilters unchanged.
        if (c != null && PropertyTree.isQualifiedValueMap(c.getValue())) {
            HashMap<String, QualifiedValue> conditions = (HashMap<String, QualifiedValue>) c.getValue();

            // add SOURCE condition
            addCondition(ConditionalFilters.SOURCE_FILTER, Filter.SOURCE, conditions);

            // add DISPLAY_PATH condition
            addCondition(ConditionalFilters.DISPLAY_PATH_FILTER, Filter.DISPLAY_PATH, conditions);

            // add PROVIDER condition
            addCondition(ConditionalFilters.PROVIDER_FILTER, Filter.PROVIDER, conditions);
        }

        return this;
    }

    QueryFilterBuilder addPriorities() {
        QualifiedValue p = filters.get("priorities");

        if (p != null && PropertyTree.isQualifiedValueMap(p.getValue())) {
            // Extract priorities from map
            HashMap<String, QualifiedValue> prioritiesMap = (HashMap<String, QualifiedValue>) p.getValue();
            // No PRIORITIES entry is added when no flag is true, so an empty array is never
            // stored.
            List<AlarmPriority> priorities = new ArrayList<AlarmPriority>();

            // Priorities are collected in fixed order from Diagnostic to Critical whatever the map
            // order; e.g. {high: true, low: true, medium: false} gives [Low, High].
            addPriorityFilter("diagnostic", AlarmPriority.Diagnostic, prioritiesMap, priorities);
            addPriorityFilter("low", AlarmPriority.Low, prioritiesMap, priorities);
            addPriorityFilter("medium", AlarmPriority.Medium, prioritiesMap, priorities);
            addPriorityFilter("high", AlarmPriority.High, prioritiesMap, priorities);
            addPriorityFilter("critical", AlarmPriority.Critical, prioritiesMap, priorities);

            // add PRIORITIES filter
            if (!priorities.isEmpty())
                this.propFilters.put(Filter.PRIORITIES, priorities.toArray(new AlarmPriority[priorities.size()]));
        }

        return this;
    }

    private void addCondition(String key, Filter f, HashMap<String, QualifiedValue> conditions) {
        // The value is converted with TypeUtilities.toString and skipped when null or blank;
        // otherwise it is split on commas, e.g. "a,b" stores {"a","b"} under the given Filter.
        if (conditions.containsKey(key)) {
            String source = TypeUtilities.toString(conditions.get(key).getValue());
            if (filterStringAvailable(source))
                this.propFilters.put(f, getCommaDelimitedFilterAsList(source));
        }
    }
    // Events filtering is not applied; returns the builder unchanged
    QueryFilterBuilder addEvents() { return this; }
    // System filtering is not applied; returns the builder unchanged
    QueryFilterBuilder addSystem() { return this; }
    // States filtering is not applied; returns the builder unchanged
    QueryFilterBuilder addStates() { return this; }

    private void addPriorityFilter(String key, AlarmPriority priority, HashMap<String, QualifiedValue> from, List<AlarmPriority> to) {
        if (isBooleanFilterTrue(key, from)) to.add(priority);
    }
    
    boolean isBooleanFilterTrue(String key, HashMap<String, QualifiedValue> from) {
        // Only a value equal to Boolean.TRUE counts, so a String "true" or a false flag adds
        // nothing.
        return from.containsKey(key) && 
          TypeUtilities.isBoolean(from.get(key).getValue().getClass()) &&
          Boolean.TRUE.equals(from.get(key).getValue());
    }

    /*
     * General purpose helper functions related to QualifiedValue manipulation
     */

    boolean filterStringAvailable(String filter) {
        // Rejects null and anything StringUtils.isBlank rejects, so such a condition adds no
        // filter entry.
        return filter != null && !StringUtils.isBlank(filter);
    }

    /*
     * Splits a comma delimited String into an array.
     * For example, "foo,bar,baz" would be split and returned as {"foo","bar","baz"}.
     */
    private String[] getCommaDelimitedFilterAsList(String filter) {
        // String.split keeps whitespace and interior empty parts but drops trailing ones; e.g. "a,
        // b,,c," gives {"a"," b","","c"}.
        if (filter != null) {
            return filter.split(",");
        }

        return new String[0];
    }

    /**
     * Keys looked up in the conditions map; the private constructor prevents instances of this
     * constant holder.
     */
    static class ConditionalFilters {
        private ConditionalFilters() {
        }
        
        private static final String SOURCE_FILTER = "source";
        private static final String DISPLAY_PATH_FILTER = "displayPath";
        private static final String PROVIDER_FILTER = "provider";
    }
}
