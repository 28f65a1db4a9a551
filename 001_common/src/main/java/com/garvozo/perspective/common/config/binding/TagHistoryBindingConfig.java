/*
 * Turns a tag history binding's JSON configuration into a value object with public final fields,
 * checking the shape of each key with ConfigCondition before reading it. fromJson validates the
 * top-level keys, then passes one Builder through helpers for the date range, tags and return
 * size, applies the remaining optional keys, and calls build last. build accepts exactly one query
 * mode: a historical start/end pair or a realtime most-recent window. Any failure other than
 * ConfigurationException is wrapped in one, and TagConfig parses each object of a "tags" array
 * into a parsed path, optional aggregate and alias.
 */
package com.garvozo.perspective.common.config.binding;

import static com.garvozo.ignition.common.jsonschema.JsonType.ARRAY;
import static com.garvozo.ignition.common.jsonschema.JsonType.BOOLEAN;
import static com.garvozo.ignition.common.jsonschema.JsonType.NUMBER;
import static com.garvozo.ignition.common.jsonschema.JsonType.STRING;
import static java.util.stream.StreamSupport.stream;
import static org.apache.commons.lang3.StringUtils.capitalize;
import static org.apache.commons.lang3.StringUtils.lowerCase;
import static org.apache.commons.lang3.StringUtils.upperCase;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.perspective.common.ConfigCondition;
import com.garvozo.perspective.common.ConfigurationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class TagHistoryBindingConfig {

    public final String startDate;
    public final String endDate;
    public final String mostRecent;
    public final TimeUnits mostRecentUnits;
    /**
     * When built by fromJson, only one of tags and tagsExpr is set: tagsExpr when "tags" is a JSON
     * string, tags when it is an array, the other left null.
     */
    public final List<TagConfig> tags;
    public final String tagsExpr;
    public final ReturnFormat returnFormat;
    public final ReturnSize returnSize;
    /**
     * Holds the row count for FIXED or the delay for INTERVAL, stored as text; buildReturnSize
     * leaves it null for RAW and NATURAL.
     */
    public final String returnSizeExtra;
    /**
     * Only assigned from JSON for INTERVAL; otherwise keeps the Builder default of MIN.
     */
    public final TimeUnits returnSizeExtraUnits;
    public final PollingConfig polling;
    public final Aggregate aggregate;
    public final boolean ignoreBadQuality;
    public final boolean preventInterpolation;
    public final boolean avoidScanClassValidation;
    public final ValueFormat valueFormat;
    /**
     * Stays null unless the JSON has a "calculations" array.
     */
    public final List<Aggregate> calculations;
    public final boolean enableValueCache;

    private TagHistoryBindingConfig(
        String startDate,
        String endDate,
        String mostRecent,
        TimeUnits mostRecentUnits,
        List<TagConfig> tags,
        String tagsExpr,
        ReturnFormat returnFormat,
        ReturnSize returnSize,
        String returnSizeExtra,
        TimeUnits returnSizeExtraUnits,
        PollingConfig polling,
        Aggregate aggregate,
        ValueFormat valueFormat,
        boolean ignoreBadQuality,
        boolean preventInterpolation,
        boolean avoidScanClassValidation,
        boolean enableValueCache,
        List<Aggregate> calculations
    ) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.mostRecent = mostRecent;
        this.mostRecentUnits = mostRecentUnits;
        this.tags = tags;
        this.tagsExpr = tagsExpr;
        this.returnFormat = returnFormat;
        this.returnSize = returnSize;
        this.returnSizeExtra = returnSizeExtra;
        this.returnSizeExtraUnits = returnSizeExtraUnits;
        this.polling = polling;
        this.aggregate = aggregate;
        this.valueFormat = valueFormat;
        this.ignoreBadQuality = ignoreBadQuality;
        this.preventInterpolation = preventInterpolation;
        this.avoidScanClassValidation = avoidScanClassValidation;
        this.enableValueCache = enableValueCache;
        this.calculations = calculations;
    }

    /**
     * Because build rejects any other combination, a built config has exactly one of
     * isHistoricalMode and isRealtimeMode true.
     */
    public boolean isHistoricalMode() {
        return Objects.nonNull(startDate) && Objects.nonNull(endDate);
    }

    public boolean isRealtimeMode() {
        return Objects.nonNull(mostRecent);
    }


    /**
     * Defaults apply to anything not set: MIN units, Wide format, RAW size, MinMax aggregate,
     * DATASET values and false for every flag, including enableValueCache, which fromJson instead
     * defaults to true.
     */
    public static class Builder {

        private String startDate;
        private String endDate;
        private String mostRecent;
        private TimeUnits mostRecentUnits = TimeUnits.MIN;
        private List<TagConfig> tags;
        private String tagsExpr;
        private ReturnFormat returnFormat = ReturnFormat.Wide;
        private ReturnSize returnSize = ReturnSize.RAW;
        private String returnSizeExtra;
        private TimeUnits returnSizeExtraUnits = TimeUnits.MIN;
        private PollingConfig polling;
        private Aggregate aggregate = AggregationMode.MinMax;
        private ValueFormat valueFormat = ValueFormat.DATASET;
        private boolean ignoreBadQuality;
        private boolean preventInterpolation;
        private boolean avoidScanClassValidation;
        private boolean enableValueCache;
        private List<Aggregate> calculations;

        private Builder() {}

        public static Builder create() {
            return new Builder();
        }

        public Builder startDate(String startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder endDate(String endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder mostRecent(String mostRecent) {
            this.mostRecent = mostRecent;
            return this;
        }

        public Builder mostRecentUnits(TimeUnits mostRecentUnits) {
            this.mostRecentUnits = mostRecentUnits;
            return this;
        }

        public Builder tags(List<TagConfig> tags) {
            this.tags = tags;
            return this;
        }

        public Builder tagsExpr(String tagsExpr) {
            this.tagsExpr = tagsExpr;
            return this;
        }

        public Builder returnFormat(ReturnFormat returnFormat) {
            this.returnFormat = returnFormat;
            return this;
        }

        public Builder returnSize(ReturnSize returnSize) {
            this.returnSize = returnSize;
            return this;
        }

        public Builder returnSizeExtra(String returnSizeExtra) {
            this.returnSizeExtra = returnSizeExtra;
            return this;
        }

        public Builder returnSizeExtraUnits(TimeUnits returnSizeExtraUnits) {
            this.returnSizeExtraUnits = returnSizeExtraUnits;
            return this;
        }

        public Builder polling(PollingConfig polling) {
            this.polling = polling;
            return this;
        }

        public Builder aggregate(Aggregate aggregate) {
            this.aggregate = aggregate;
            return this;
        }

        public Builder valueFormat(ValueFormat valueFormat) {
            this.valueFormat = valueFormat;
            return this;
        }

        public Builder ignoreBadQuality(boolean ignoreBadQuality) {
            this.ignoreBadQuality = ignoreBadQuality;
            return this;
        }

        public Builder preventInterpolation(boolean preventInterpolation) {
            this.preventInterpolation = preventInterpolation;
            return this;
        }

        public Builder avoidScanClassValidation(boolean avoidScanClassValidation) {
            this.avoidScanClassValidation = avoidScanClassValidation;
            return this;
        }

        public Builder enableValueCache(boolean enableValueCache) {
            this.enableValueCache = enableValueCache;
            return this;
        }

        public Builder calculations(List<Aggregate> calculations) {
            this.calculations = calculations;
            return this;
        }

        /**
         * Only the date fields are checked here. Start and end with no mostRecent passes, as does
         * mostRecent alone; a lone startDate, or all three set, matches neither branch and throws.
         */
        public TagHistoryBindingConfig build() {
            if ((startDate != null && endDate != null && mostRecent == null)
                || (startDate == null && endDate == null && mostRecent != null)) {
                return new TagHistoryBindingConfig(
                    startDate,
                    endDate,
                    mostRecent,
                    mostRecentUnits,
                    tags,
                    tagsExpr,
                    returnFormat,
                    returnSize,
                    returnSizeExtra,
                    returnSizeExtraUnits,
                    polling,
                    aggregate,
                    valueFormat,
                    ignoreBadQuality,
                    preventInterpolation,
                    avoidScanClassValidation,
                    enableValueCache,
                    calculations
                );
            } else {
                throw new IllegalArgumentException("Only one of Start Date / End Date pair and Most Recent may be set");
            }
        }

    }

    /**
     * Both blocks run independently and swallow ConfigurationException, so missing keys just leave
     * the fields null. If both a range and mostRecent are present, both get set and build rejects
     * the result afterwards.
     */
    private static void buildDateRange(JsonObject jsonObject, Builder builder) {
        JsonObject dateRange = jsonObject.getAsJsonObject("dateRange");

        // Historical date range
        try {
            ConfigCondition.ofObject(dateRange)
                .requireString("startDate")
                .requireString("endDate");

            builder.startDate(dateRange.get("startDate").getAsString());
            builder.endDate(dateRange.get("endDate").getAsString());
        } catch (ConfigurationException ignore) {}

        // Realtime date range
        try {
            ConfigCondition.ofObject(dateRange)
                .requireOneOf("mostRecent", BOOLEAN, NUMBER, STRING)
                .requireString("mostRecentUnits");

            // mostRecent may be a boolean, number or string and is stored as its string form, so
            // the number 5 becomes "5".
            builder.mostRecent(dateRange.get("mostRecent").getAsString());
            // The unit name is uppercased, so "min" maps to MIN; an unknown name throws
            // IllegalArgumentException, which this catch does not handle and fromJson wraps.
            builder.mostRecentUnits(TimeUnits.valueOf(upperCase(dateRange.get("mostRecentUnits").getAsString())));
        } catch (ConfigurationException ignore) {}
    }

    /**
     * Relies on fromJson having already required "tags" to be an array or string; an empty array
     * gives an empty list.
     */
    private static void buildTags(JsonObject jsonObject, Builder builder) throws ConfigurationException {
        JsonElement tagsElem = jsonObject.get("tags");
        if (tagsElem.isJsonPrimitive() && tagsElem.getAsJsonPrimitive().isString()) {
            builder.tagsExpr(tagsElem.getAsString());
        } else if (tagsElem.isJsonArray()) {
            List<TagConfig> tags = new ArrayList<>();
            for (JsonElement tagElem : tagsElem.getAsJsonArray()) {
                if (tagElem.isJsonObject()) {
                    tags.add(TagConfig.fromJson(tagElem.getAsJsonObject()));
                } else {
                    // One non-object element fails the whole parse rather than being skipped.
                    throw new ConfigurationException("Elements in \"tags\" array must be objects.");
                }
            }
            builder.tags(tags);
        } else {
            throw new ConfigurationException("\"tags\" must be string or array.");
        }
    }

    /**
     * Receives the "returnSize" sub-object, not the root object. The type is uppercased before
     * lookup, so "interval" selects INTERVAL; RAW and NATURAL read no further keys.
     */
    private static void buildReturnSize(JsonObject jsonObject, Builder builder) throws ConfigurationException {
        ConfigCondition configCondition = ConfigCondition.ofObject(jsonObject)
            .requireString("type");

        ReturnSize returnSize = ReturnSize.valueOf(upperCase(jsonObject.get("type").getAsString()));
        builder.returnSize(returnSize);

        switch (returnSize) {
        case FIXED:
            configCondition
                .optionalOneOf("numRows", NUMBER, STRING);

            // numRows is kept as text, so the number 100 is stored as "100".
            builder.returnSizeExtra(jsonObject.get("numRows").getAsString());
            break;
        case INTERVAL:
            configCondition
                .optionalOneOf("delay", NUMBER, STRING)
                .optionalString("delayUnits");

            builder.returnSizeExtra(jsonObject.get("delay").getAsString());
            // delayUnits is uppercased like the other unit names, so "sec" would become "SEC"
            // before the enum lookup.
            builder.returnSizeExtraUnits(TimeUnits.valueOf(upperCase(jsonObject.get("delayUnits").getAsString())));
            break;
        }
    }

    /**
     * Validation runs first so type errors surface with ConfigCondition's messages; the builder
     * steps that follow can run in any order, but build must come last because it performs the
     * mode check.
     */
    @Nonnull
    public static TagHistoryBindingConfig fromJson(@Nonnull JsonObject jsonObject) throws ConfigurationException {
        try {
            ConfigCondition.ofObject(jsonObject)
                .requireObject("dateRange")
                .requireOneOf("tags", ARRAY, STRING)
                .optionalEnum("returnFormat", ReturnFormat.class, true)
                .optionalObject("returnSize")
                .optionalObject("polling")
                .optionalEnum("aggregate", AggregationMode.class)
                .optionalEnum("valueFormat", ValueFormat.class, true)
                .optionalBoolean("ignoreBadQuality")
                .optionalBoolean("preventInterpolation")
                .optionalBoolean("avoidScanclassValidation")
                .optionalBoolean("enableValueCache");

            Builder builder = Builder.create();

            buildDateRange(jsonObject, builder);
            buildTags(jsonObject, builder);

            if (jsonObject.has("returnFormat")) {
                // Lowercasing and then capitalizing normalizes "WIDE" or "wide" to "Wide",
                // matching ReturnFormat's mixed-case constant names.
                builder.returnFormat(ReturnFormat.valueOf(capitalize(lowerCase(jsonObject.get("returnFormat").getAsString()))));
            }
            if (jsonObject.has("returnSize")) {
                buildReturnSize(jsonObject.getAsJsonObject("returnSize"), builder);
            }

            // Called whether or not "polling" is present, so PollingConfig.fromJson alone decides
            // what an absent key produces.
            builder.polling(PollingConfig.fromJson(jsonObject.getAsJsonObject("polling")));

            if (jsonObject.has("aggregate")) {
                // Unlike returnFormat and valueFormat, the aggregate name is matched exactly with
                // no case change.
                builder.aggregate(AggregationMode.valueOf(jsonObject.get("aggregate").getAsString()));
            }
            if (jsonObject.has("valueFormat")) {
                builder.valueFormat(ValueFormat.valueOf(upperCase(jsonObject.get("valueFormat").getAsString())));
            }

            // enableValueCache defaults to true when the key is absent, while the other three
            // flags default to false.
            builder
                .ignoreBadQuality(JsonUtilities.readBoolean(jsonObject, "ignoreBadQuality", false))
                .preventInterpolation(JsonUtilities.readBoolean(jsonObject, "preventInterpolation", false))
                .avoidScanClassValidation(JsonUtilities.readBoolean(jsonObject, "avoidScanClassValidation", false))
                .enableValueCache(JsonUtilities.readBoolean(jsonObject, "enableValueCache", true));

            // Each element must be the exact name of an AggregationMode constant; an unknown name
            // throws, and the exception is wrapped below.
            if (jsonObject.has("calculations")) {
                builder.calculations(
                    stream(jsonObject.getAsJsonArray("calculations").spliterator(), false)
                        .map(JsonElement::getAsString)
                        .map(AggregationMode::valueOf)
                        .collect(Collectors.toList())
                );
            }

            return builder.build();
        } catch (ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            // Catches the IllegalArgumentException from build and from enum lookups with unknown
            // names, as well as any other runtime failure while reading elements.
            throw new ConfigurationException("Problem converting JSON to TagHistoryBindingConfig", e);
        }
    }


    /**
     * fromJson uppercases the input before lookup, so "document" matches DOCUMENT.
     */
    public enum ValueFormat { DATASET, DOCUMENT }

    /**
     * Only FIXED and INTERVAL carry extra settings in returnSizeExtra and returnSizeExtraUnits.
     */
    public enum ReturnSize { RAW, NATURAL, FIXED, INTERVAL }


    /**
     * One entry of a "tags" array; aggregate and alias are null when the JSON leaves them out.
     */
    public static class TagConfig {

        public final TagPath tagPath;
        public final Aggregate aggregate;
        public final String alias;

        public TagConfig(@Nonnull TagPath tagPath, @Nullable Aggregate aggregate, @Nullable String alias) {
            this.tagPath = tagPath;
            this.aggregate = aggregate;
            this.alias = alias;
        }

        public TagPath getTagPath() {
            return tagPath;
        }

        public Aggregate getAggregate() {
            return aggregate;
        }

        /**
         * Falls back to the tag path's item name when alias is null, empty or only whitespace, so
         * each tag always resolves to some column name.
         */
        public String getAlias() {
            return StringUtils.defaultIfBlank(alias, tagPath.getItemName());
        }

        /**
         * Parse failures are rethrown with the offending path text in the message; the aggregate
         * name is case-sensitive, as at the top level.
         */
        @Nonnull
        public static TagConfig fromJson(@Nonnull JsonObject jsonObject) throws ConfigurationException {
            ConfigCondition.ofObject(jsonObject)
                .requireString("path")
                .optionalString("alias")
                .optionalEnum("aggregate", AggregationMode.class);

            TagPath path;
            String pathString = jsonObject.get("path").getAsString();
            try {
                path = TagPathParser.parse(pathString);
            } catch (Exception e) {
                throw new ConfigurationException(String.format("Unable to parse tag path \"%s\"", pathString), e);
            }

            return new TagConfig(
                path,
                jsonObject.has("aggregate") ?
                    AggregationMode.valueOf(jsonObject.get("aggregate").getAsString()) :
                    null,
                jsonObject.has("alias") ?
                    jsonObject.get("alias").getAsString() :
                    null
            );
        }

    }
}
