/*
 * Maps a numeric input to an output value chosen by the BigDecimal range that contains it.
 * createMappingCollection turns each configured mapping into a range paired with a MappingElement,
 * and each range's current output is kept in its own RangeMappingValue holder. When an element
 * reports a new value, its holder marks itself dirty and calls scheduleNow; executeUpdateInternal
 * then gathers every holder's value into a fresh immutable range map that getOutput reads. The
 * holders' flags, gather and the synchronized getOutput all use the transform instance itself as
 * the lock.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import com.google.common.collect.BoundType;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.perspective.common.config.binding.RangeConfig;
import com.garvozo.perspective.gateway.api.BindingContext;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * Applies a {@link RangeMap} based transform mapping {@link QualifiedValue}s based on a {@link BigDecimal} range
 * determined by the input {@link QualifiedValue}'s {@link QualifiedValue#getValue() value}.
 *
 * @see RangeConfig
 */
class RangeMapTransform extends AbstractMapTransform {

    /**
     * Starts empty, so any lookup before the first executeUpdateInternal finds no range; it is
     * replaced as a whole by each gather, never changed in place.
     */
    private RangeMap<BigDecimal, QualifiedValue> map = ImmutableRangeMap.of();

    RangeMapTransform(@Nonnull BindingContext bindingContext, @Nonnull MapTransformConfig transformConfig) throws MapTransformConfigException {
        super(bindingContext, transformConfig);
    }

    @Override
    RangeMappingCollection createMappingCollection(@Nonnull BindingContext context, @Nonnull MapTransformConfig config) throws MapTransformConfigException {
        return new RangeMappingCollection(context, config);
    }

    /**
     * An infinite input matches a range with no upper bound (positive) or no lower bound
     * (negative), so Range.all matches either; the first such entry in asMapOfRanges order wins.
     * No match, or a NullPointerException during the scan, ends in MappingNotFoundException.
     */
    private QualifiedValue tryForInfiniteValue(boolean isPositive) {
        try {
            // attempt to see if a +/-infinity is defined
            return map.asMapOfRanges().entrySet().stream()
                .filter(entry -> isPositive ? !entry.getKey().hasUpperBound() : !entry.getKey().hasLowerBound())
                .map(Map.Entry::getValue)
                .findFirst()
                .orElseThrow(MappingNotFoundException::new);
        }
        catch (NullPointerException ignored) {
            throw new MappingNotFoundException();
        }
    }

    @Override
    synchronized QualifiedValue getOutput(@Nonnull QualifiedValue inputQv) {
        var input = inputQv.getValue();

        // Infinities must be handled before parsing because BigDecimal cannot hold them; only
        // values equal to the Double constants take this path.
        if (Objects.equals(input, Double.NEGATIVE_INFINITY) || Objects.equals(input, Double.POSITIVE_INFINITY)) {
            return tryForInfiniteValue(Objects.equals(input, Double.POSITIVE_INFINITY));
        }

        final BigDecimal number;
        try {
            // Any input whose string form is a decimal literal is accepted, e.g. Integer 5 gives 5
            // and the String "2.5" gives 2.5; a null input becomes "null" and NaN becomes "NaN",
            // both of which throw and end as MappingNotFoundException.
            number = new BigDecimal(Objects.toString(input));
        }
        catch (NumberFormatException ignored) {
            throw new MappingNotFoundException();
        }

        // map.get returns null for an input outside every range, which the Optional turns into
        // MappingNotFoundException; a match is re-derived so that its quality is
        // QualityCode.worstOf the output's and the input's quality.
        return Optional.ofNullable(map.get(number))
            .map(match -> match.<QualifiedValue>derive(QualityCode.worstOf(match.getQuality(), inputQv.getQuality())))
            // if input value wasn't handled above, throw a MappingNotFound exception
            .orElseThrow(MappingNotFoundException::new);
    }

    @Override
    void executeUpdateInternal() {
        // The cast holds because createMappingCollection always builds a RangeMappingCollection;
        // gather also clears each holder's dirty flag.
        map = ((RangeMappingCollection) mappingCollection).gather();
    }


    private class RangeMappingCollection implements MappingCollection {

        /**
         * This is the same monitor that the synchronized getOutput holds, so a value change cannot
         * interleave with a lookup.
         */
        private final Object lock = RangeMapTransform.this;
        private final Map<Range<BigDecimal>, RangeMappingValue> mappings;

        RangeMappingCollection(@Nonnull BindingContext bindingContext, @Nonnull MapTransformConfig mapTransformConfig)
            throws MapTransformConfigException {

            // TreeRangeMap.put overwrites any overlap with earlier ranges, so a later mapping wins
            // where entries overlap; e.g. [0,10] then [5,20] leaves [0,5) on the first output and
            // [5,20] on the second.
            var map = TreeRangeMap.<BigDecimal, MappingElement>create();
            final MappingElementFactory outputFactory = MappingElementFactory.get(mapTransformConfig.outputType, bindingContext);

            for (JsonElement mapping : mapTransformConfig.mappings) {
                var rangeConfig = RangeConfig.fromJson(mapping.getAsJsonObject().getAsJsonObject("input"));
                var outputElement = outputFactory.create(mapping.getAsJsonObject().get("output"));

                // With neither bound set, the entry matches every finite number and, through
                // tryForInfiniteValue, both infinities.
                if (rangeConfig.min == null && rangeConfig.max == null) {
                    map.put(Range.all(), outputElement);
                    continue;
                }

                // Only max is set, so the range is unbounded below; e.g. an exclusive max of 10
                // gives every number below 10.
                if (rangeConfig.min == null) {
                    // could be -INF, or NULL
                    map.put(
                        rangeConfig.exclusiveMax ? Range.lessThan(rangeConfig.max) : Range.atMost(rangeConfig.max),
                        outputElement
                    );
                    continue;
                }

                if (rangeConfig.max == null) {
                    // could be INF, or NULL
                    map.put(
                        rangeConfig.exclusiveMin ? Range.greaterThan(rangeConfig.min) : Range.atLeast(rangeConfig.min),
                        outputElement
                    );
                    continue;
                }

                // finite values with (potential) interior mappings
                map.put(
                    Range.range(
                        // guava requires non-null for both bounds
                        // not possibly null; both are required for "normal" ranges
                        rangeConfig.min,
                        // exclusive min means range is open
                        rangeConfig.exclusiveMin ? BoundType.OPEN : BoundType.CLOSED,
                        // not possibly null; max is required for "normal" ranges
                        rangeConfig.max,
                        // exclusive max means range is open
                        rangeConfig.exclusiveMax ? BoundType.OPEN : BoundType.CLOSED
                    ),
                    outputElement
                );
            }

            // Keys come from asMapOfRanges and are therefore disjoint, so toMap meets no duplicate
            // keys; the map is not changed after construction, which is why startup and shutdown
            // walk it without the lock.
            this.mappings = map.asMapOfRanges().entrySet().stream()
                .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    entry -> new RangeMappingValue(entry.getValue())
                ));
        }

        @Override
        public void startup() {
            mappings.values().forEach(RangeMappingValue::startup);
        }

        @Override
        public void shutdown() {
            mappings.values().forEach(RangeMappingValue::shutdown);
        }

        @Override
        public boolean isReady() {
            synchronized (lock) {
                // Ready only once every range has received a value; with no mappings at all,
                // allMatch returns true.
                return mappings.values().stream().allMatch(RangeMappingValue::isReady);
            }
        }

        @Override
        public boolean isDirty() {
            synchronized (lock) {
                return mappings.values().stream().anyMatch(RangeMappingValue::isDirty);
            }
        }

        /**
         * Taking each value and clearing its flag under the lock means a change that arrives
         * during the gather waits, then marks its holder dirty again for the next update.
         */
        RangeMap<BigDecimal, QualifiedValue> gather() {
            synchronized (lock) {
                var builder = ImmutableRangeMap.<BigDecimal, QualifiedValue>builder();

                mappings.forEach((key, value) -> builder.put(key, value.getAndClear()));

                return builder.build();
            }
        }


        /**
         * Holds the latest output of one range's element; value and dirty are read and written
         * under the transform's lock.
         */
        private class RangeMappingValue {

            private final MappingElement mappingElement;

            private QualifiedValue value;
            private boolean dirty = false;

            RangeMappingValue(@Nonnull MappingElement mappingElement) {
                this.mappingElement = mappingElement;
            }

            /**
             * Given to the element as its listener; storing the value, flagging it dirty and
             * scheduling an update happen as one step under the lock.
             */
            private void onValueChanged(QualifiedValue value) {
                synchronized (lock) {
                    this.value = value;
                    this.dirty = true;
                    scheduleNow();
                }
            }

            void startup() {
                // An initial value is stored without marking the holder dirty; if the element
                // returns empty, the value stays null and isReady is false until the first
                // onValueChanged.
                mappingElement.startup(this::onValueChanged)
                    .ifPresent(initialValue -> value = initialValue);
            }

            void shutdown() {
                mappingElement.shutdown();
            }

            @GuardedBy("lock")
            boolean isReady() {
                return value != null;
            }

            @GuardedBy("lock")
            boolean isDirty() {
                return dirty;
            }

            @GuardedBy("lock")
            QualifiedValue getAndClear() {
                // Only the flag is reset; the value is kept, so later gathers still map this range
                // to it.
                dirty = false;
                return value;
            }
        }
    }
}
