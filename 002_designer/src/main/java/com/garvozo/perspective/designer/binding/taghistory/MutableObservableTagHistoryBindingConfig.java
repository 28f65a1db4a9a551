/*
 * Holds the editable state of a tag history binding in the designer and reports each change to
 * listeners through PropertyChangeSupport. It is built either from an existing
 * TagHistoryBindingConfig, which is unpacked into mode enums and plain values, or from the field
 * defaults plus a polling config. Each setter replaces one value and fires an event named after
 * its field. createTagHistoryBindingConfig writes the current state out as JSON. It includes only
 * the sections that the chosen time range, query mode, return format and tag selection type call
 * for, so values kept for an unselected mode are held but not written.
 */
package com.garvozo.perspective.designer.binding.taghistory;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.binding.PollingConfig;
import com.garvozo.perspective.common.config.binding.TagHistoryBindingConfig;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

class MutableObservableTagHistoryBindingConfig {

    /**
     * These defaults apply as given to the no-argument constructor; the copying constructor
     * overwrites most of them.
     */
    private ReturnFormat returnFormat = ReturnFormat.Wide;
    private TimeRangeMode timeRangeMode = TimeRangeMode.Realtime;

    /**
     * Start and end are kept as expression strings and written to JSON unchanged.
     */
    private String startDate = "dateArithmetic(now(0), -1, 'hour')";
    private String endDate = "now(0)";

    private String mostRecent = "1";
    private TimeUnits mostRecentUnits = TimeUnits.HOUR;

    private QueryMode queryMode = QueryMode.PointCount;
    private String pointExpression = "100";
    private String periodExpression = "1";
    private TimeUnits periodUnits = TimeUnits.MIN;

    private TagSelectionType tagSelectionType = TagSelectionType.Direct;
    /**
     * Used when tagSelectionType is Direct; tagsExpr is used when it is Expression.
     */
    private List<TagHistoryBindingConfig.TagConfig> tags = new ArrayList<>();
    private String tagsExpr = "";

    private PollingConfig polling;

    private AggregationMode aggregate = AggregationMode.MinMax;
    private List<AggregationMode> calculations = new ArrayList<>();

    private TagHistoryBindingConfig.ValueFormat valueFormat = TagHistoryBindingConfig.ValueFormat.DATASET;
    private boolean ignoreBadQuality;
    private boolean preventInterpolation;
    private boolean enableValueCache = true;
    
    /**
     * Events carry this object as their source. Listeners may register for one property name or
     * for all properties.
     */
    private final PropertyChangeSupport change = new PropertyChangeSupport(this);

    /**
     * Only the values for the source's active modes are copied; the rest keep their field
     * defaults. For example, a historical source copies startDate and endDate and leaves
     * mostRecent at "1" with HOUR units.
     */
    MutableObservableTagHistoryBindingConfig(TagHistoryBindingConfig config) {
        if (config.isHistoricalMode()) {
            timeRangeMode = TimeRangeMode.Historical;
            startDate = config.startDate;
            endDate = config.endDate;
        } else {
            timeRangeMode = TimeRangeMode.Realtime;
            mostRecent = config.mostRecent;
            mostRecentUnits = config.mostRecentUnits;
        }

        // QueryMode.fromReturnSize throws for any return size it does not map, so a source config
        // with such a value fails here. For AsStored, no extra size value is copied.
        queryMode = QueryMode.fromReturnSize(config.returnSize);
        if (queryMode == QueryMode.PointCount) {
            pointExpression = config.returnSizeExtra;
        } else if (queryMode == QueryMode.Periodic) {
            periodExpression = config.returnSizeExtra;
            periodUnits = config.returnSizeExtraUnits;
        }

        // A non-null tags list selects Direct and is kept as the same list instance, not copied.
        // Otherwise the tag expression is used.
        if (config.tags != null) {
            tagSelectionType = TagSelectionType.Direct;
            tags = config.tags;
        } else {
            tagSelectionType = TagSelectionType.Expression;
            tagsExpr = config.tagsExpr;
        }

        this.returnFormat = config.returnFormat;
        this.polling = config.polling;
        // Only AggregationMode values are kept. Any other aggregate falls back to MinMax, and any
        // other entries in calculations are dropped.
        this.aggregate = config.aggregate instanceof AggregationMode ? (AggregationMode) config.aggregate : AggregationMode.MinMax;
        if (config.calculations != null) {
            calculations = config.calculations.stream()
                .filter(a -> a instanceof AggregationMode)
                .map(a -> (AggregationMode) a)
                .collect(Collectors.toList());
        }
        // A missing value format becomes DATASET, matching the field default.
        this.valueFormat = config.valueFormat == null 
            ? TagHistoryBindingConfig.ValueFormat.DATASET 
            : config.valueFormat;
        this.ignoreBadQuality = config.ignoreBadQuality;
        this.preventInterpolation = config.preventInterpolation;
        this.enableValueCache = config.enableValueCache;
    }

    /**
     * Starts from the field defaults. Polling is the only field without an initializer, so it is
     * built here, and its checked ConfigurationException is rethrown as an unchecked exception.
     */
    MutableObservableTagHistoryBindingConfig() {
        try {
            polling = PollingConfig.fromJson(null);
        }
        catch (ConfigurationException rubbish) {
            throw new RuntimeException(rubbish); // should never happen
        }
    }

    /*
     * Generate a JsonObject representing the state of this Binding.
     */
    JsonObject createTagHistoryBindingConfig() {
        // With the no-argument defaults (Realtime, PointCount, Wide, Direct), the result holds
        // dateRange {mostRecent "1", mostRecentUnits "HOUR"}, returnSize {type "FIXED", numRows
        // "100"}, an empty tags array, returnFormat "Wide", polling, aggregate "MinMax" and the
        // five flags.
        JsonObject json = new JsonObject();

        // Add date range information
        JsonObject dateRange = new JsonObject();

        // Only one pair of range fields is written, matching the mode; the other pair stays in
        // memory only.
        if (timeRangeMode == TimeRangeMode.Historical) {
            dateRange.addProperty("startDate", startDate);
            dateRange.addProperty("endDate", endDate);
        } else {
            dateRange.addProperty("mostRecent", mostRecent);
            dateRange.addProperty("mostRecentUnits", mostRecentUnits.name());
        }

        json.add("dateRange", dateRange);

        if (returnFormat != ReturnFormat.Calculations) {
            // Add return size information, unless we're in Calculations mode, which doesn't have one
            JsonObject returnSize = new JsonObject();

            // The query mode picks the size type: FIXED with numRows, INTERVAL with delay and
            // delayUnits, or RAW with no extra fields.
            if (queryMode == QueryMode.PointCount) {
                returnSize.addProperty("type", TagHistoryBindingConfig.ReturnSize.FIXED.name());
                returnSize.addProperty("numRows", pointExpression);
            } else if (queryMode == QueryMode.Periodic) {
                returnSize.addProperty("type", TagHistoryBindingConfig.ReturnSize.INTERVAL.name());
                returnSize.addProperty("delay", periodExpression);
                returnSize.addProperty("delayUnits", periodUnits.name());
            } else {
                returnSize.addProperty("type", TagHistoryBindingConfig.ReturnSize.RAW.name());
            }

            json.add("returnSize", returnSize);
        } else {
            JsonArray calcs = new JsonArray();
            // Each calculation is written by enum name, in list order, with duplicates included.
            calculations.forEach(calc -> calcs.add(calc.name()));
            json.add("calculations", calcs);
        }

        if (tagSelectionType == TagSelectionType.Direct) {
            JsonArray tagsArr = new JsonArray();

            // Tags without a path are skipped. An alias is written only when it has non-whitespace
            // text. A per-tag aggregate is written only when aggregates are in use and the tag's
            // aggregate is an AggregationMode.
            tags.stream().filter(tag -> tag.tagPath != null).forEach(tag -> {
                JsonObject t = new JsonObject();
                t.addProperty("path", tag.tagPath.toStringFull());

                if (StringUtils.isNotBlank(tag.alias)) {
                    t.addProperty("alias", tag.alias);
                }
                if (useAggregatesOnTags() && tag.aggregate instanceof AggregationMode) {
                    t.addProperty("aggregate", ((AggregationMode) tag.aggregate).name());
                }

                tagsArr.add(t);
            });

            json.add("tags", tagsArr);
        } else {
            // In Expression mode, the same "tags" key holds a plain string instead of an array.
            json.addProperty("tags", tagsExpr);
        }

        json.addProperty("returnFormat", returnFormat.name());

        // Polling is written only for Realtime ranges. It reads polling's fields, so polling must
        // be set by this point.
        if (timeRangeMode == TimeRangeMode.Realtime) {
            JsonObject pollingObj = new JsonObject();
            pollingObj.addProperty("enabled", polling.enabled);
            pollingObj.addProperty("rate", polling.expression);
            json.add("polling", pollingObj);
        }

        // The binding-level aggregate is left out when returning calculations or as-stored values.
        if (useAggregatesOnTags()) {
            json.addProperty("aggregate", aggregate.name());
        }

        json.addProperty("valueFormat", valueFormat.name());
        json.addProperty("ignoreBadQuality", ignoreBadQuality);
        json.addProperty("preventInterpolation", preventInterpolation);
        json.addProperty("enableValueCache", enableValueCache);
        // This flag is written as true whatever the state.
        json.addProperty("avoidScanClassValidation", true);

        return json;
    }

    // For observable semantics
    
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        // Listeners added with a name get only that property's events; listeners added without a
        // name get every event.
        change.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        change.removePropertyChangeListener(propertyName, listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        change.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        change.removePropertyChangeListener(listener);
    }

    // Normal getters/setters
    
    public boolean useAggregatesOnTags() {
        // Aggregates apply unless the format is Calculations or the query mode is AsStored. For
        // example, Wide with Periodic gives true, and Wide with AsStored gives false.
        return returnFormat != ReturnFormat.Calculations && queryMode != QueryMode.AsStored;
    }

    public TimeRangeMode getTimeRangeMode() {
        return timeRangeMode;
    }

    public void setTimeRangeMode(TimeRangeMode timeRangeMode) {
        // As with every setter here, PropertyChangeSupport sends no event when the old and new
        // values are equal and non-null.
        var old = this.timeRangeMode;
        this.timeRangeMode = timeRangeMode;
        change.firePropertyChange("timeRangeMode", old, timeRangeMode);
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        var old = this.startDate;
        this.startDate = startDate;
        change.firePropertyChange("startDate", old, startDate);
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        var old = this.endDate;
        this.endDate = endDate;
        change.firePropertyChange("endDate", old, endDate);
    }

    public String getMostRecent() {
        return mostRecent;
    }

    public void setMostRecent(String mostRecent) {
        var old = this.mostRecent;
        this.mostRecent = mostRecent;
        change.firePropertyChange("mostRecent", old, mostRecent);
    }

    public TimeUnits getMostRecentUnits() {
        return mostRecentUnits;
    }

    public void setMostRecentUnits(TimeUnits mostRecentUnits) {
        var old = this.mostRecentUnits;
        this.mostRecentUnits = mostRecentUnits;
        change.firePropertyChange("mostRecentUnits", old, mostRecentUnits);
    }

    public TagSelectionType getTagSelectionType() {
        return tagSelectionType;
    }

    public void setTagSelectionType(TagSelectionType tagSelectionType) {
        var old = this.tagSelectionType;
        this.tagSelectionType = tagSelectionType;
        change.firePropertyChange("tagSelectionType", old, tagSelectionType);
    }

    public List<TagHistoryBindingConfig.TagConfig> getTags() {
        return tags;
    }

    public void setTags(List<TagHistoryBindingConfig.TagConfig> tags) {
        // The list is stored as given, so changes later made to it in place fire no event.
        var old = this.tags;
        this.tags = tags;
        change.firePropertyChange("tags", old, tags);
    }

    public String getTagsExpr() {
        return tagsExpr;
    }

    public void setTagsExpr(String tagsExpr) {
        var old = this.tagsExpr;
        this.tagsExpr = tagsExpr;
        change.firePropertyChange("tagsExpr", old, tagsExpr);
    }

    public ReturnFormat getReturnFormat() {
        return returnFormat;
    }

    public void setReturnFormat(ReturnFormat returnFormat) {
        var old = this.returnFormat;
        this.returnFormat = returnFormat;
        change.firePropertyChange("returnFormat", old, returnFormat);
    }

    public boolean isUseAggregates() {
        // Uses the same condition as useAggregatesOnTags, with the two checks in the other order.
        return queryMode != QueryMode.AsStored && returnFormat != ReturnFormat.Calculations;
    }

    public QueryMode getQueryMode() {
        return queryMode;
    }

    public void setQueryMode(QueryMode queryMode) {
        var old = this.queryMode;
        this.queryMode = queryMode;
        change.firePropertyChange("queryMode", old, queryMode);
    }

    public String getPointExpression() {
        return pointExpression;
    }

    public void setPointExpression(String pointExpression) {
        var old = this.pointExpression;
        this.pointExpression = pointExpression;
        change.firePropertyChange("pointExpression", old, pointExpression);
    }

    public String getPeriodExpression() {
        return periodExpression;
    }

    public void setPeriodExpression(String periodExpression) {
        var old = this.periodExpression;
        this.periodExpression = periodExpression;
        change.firePropertyChange("periodExpression", old, periodExpression);
    }

    public TimeUnits getPeriodUnits() {
        return periodUnits;
    }

    public void setPeriodUnits(TimeUnits periodUnits) {
        var old = this.periodUnits;
        this.periodUnits = periodUnits;
        change.firePropertyChange("periodUnits", old, periodUnits);
    }

    public PollingConfig getPolling() {
        return polling;
    }

    public void setPolling(PollingConfig polling) {
        var old = this.polling;
        this.polling = polling;
        change.firePropertyChange("polling", old, polling);
    }

    public AggregationMode getAggregate() {
        return aggregate;
    }

    public void setAggregate(AggregationMode aggregate) {
        var oldAggregate = this.aggregate;
        this.aggregate = aggregate;
        change.firePropertyChange("aggregate", oldAggregate, aggregate);
    }

    public List<AggregationMode> getCalculations() {
        return calculations;
    }

    public void setCalculations(List<AggregationMode> calculations) {
        // CalculationsPanel passes a fresh copy on each edit. Because lists compare by contents, a
        // copy equal to the stored list fires no event.
        var old = this.calculations;
        this.calculations = calculations;
        change.firePropertyChange("calculations", old, calculations);
    }

    public TagHistoryBindingConfig.ValueFormat getValueFormat() {
        return valueFormat;
    }

    public void setValueFormat(TagHistoryBindingConfig.ValueFormat valueFormat) {
        var old = this.valueFormat;
        this.valueFormat = valueFormat;
        change.firePropertyChange("valueFormat", old, valueFormat);
    }

    public boolean isIgnoreBadQuality() {
        return ignoreBadQuality;
    }

    public void setIgnoreBadQuality(boolean ignoreBadQuality) {
        var old = this.ignoreBadQuality;
        this.ignoreBadQuality = ignoreBadQuality;
        change.firePropertyChange("ignoreBadQuality", old, ignoreBadQuality);
    }

    public boolean isPreventInterpolation() {
        return preventInterpolation;
    }

    public void setPreventInterpolation(boolean preventInterpolation) {
        var old = this.preventInterpolation;
        this.preventInterpolation = preventInterpolation;
        change.firePropertyChange("preventInterpolation", old, preventInterpolation);
    }

    public boolean isEnableValueCache() {
        return enableValueCache;
    }

    public void setEnableValueCache(boolean enableValueCache) {
        var old = this.enableValueCache;
        this.enableValueCache = enableValueCache;
        change.firePropertyChange("enableValueCache", old, enableValueCache);
    }

}
