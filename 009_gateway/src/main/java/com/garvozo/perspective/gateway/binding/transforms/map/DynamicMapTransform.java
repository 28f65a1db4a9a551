/*
 * Map transform for discrete inputs. Each configured mapping pairs an input element, whose value
 * becomes a key, with an output element, whose value becomes the result. DynamicMappingCollection
 * keeps the latest key and value of each mapping, marks the mapping dirty when either changes, and
 * schedules an update. executeUpdateInternal then gathers every mapping into a fresh pair of
 * lookup maps: numeric keys in one, all other keys in the other. getOutput looks the input up in
 * the matching map, combines qualities, and throws MappingNotFoundException on a miss so the base
 * class can fall back. The collection and the transform share the transform's monitor.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.api.BindingContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.tuple.Pair;

// Mapping types that need to be kv pair backed
class DynamicMapTransform extends AbstractMapTransform {
    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "transform.DynamicMapTransform");

    /**
     * The left map holds raw non-numeric keys, null included. The right is a TreeMap keyed by
     * BigDecimal, so numeric keys compare by value. The whole pair is replaced on each update.
     */
    private Pair<Map<Object, QualifiedValue>, Map<BigDecimal, QualifiedValue>> map = Pair.of(new HashMap<>(), new TreeMap<>());

    DynamicMapTransform(@Nonnull BindingContext context, @Nonnull MapTransformConfig config) throws MapTransformConfigException {
        super(context, config);
    }

    @Override
    DynamicMappingCollection createMappingCollection(@Nonnull BindingContext context, @Nonnull MapTransformConfig config) throws MapTransformConfigException {
        return new DynamicMappingCollection(context, config);
    }

    @Override
    synchronized QualifiedValue getOutput(@Nonnull QualifiedValue inputQv) {
        // Reads the current pair once, so both maps come from the same gather.
        var mapPtr = this.map;
        Map<Object, QualifiedValue> refMap = mapPtr.getLeft();
        Map<BigDecimal, QualifiedValue> numMap = mapPtr.getRight();

        var input = inputQv.getValue();
        // Numeric inputs are looked up only in numMap. Example: input Integer 5 becomes BigDecimal
        // "5", and a key Double 5.0 was stored as BigDecimal "5.0". TreeMap compares with
        // compareTo, which treats these as equal, so they match; HashMap's equals would not,
        // because the scales differ.
        if (input != null && TypeUtilities.isProperNumber(input.getClass())) {
            try {
                var key = new BigDecimal(Objects.toString(input));

                if (numMap.containsKey(key)) {
                    var match = numMap.get(new BigDecimal(Objects.toString(input)));
                    return match.derive(QualityCode.worstOf(match.getQuality(), inputQv.getQuality()));
                }
            } catch (Exception e) {
                // A conversion failure is logged at debug level and ends in
                // MappingNotFoundException below.
                log.debug("Unable to fetch mapping with numeric key", e);
            }
        } else if (refMap.containsKey(input)) {
            var match = refMap.get(input);
            return match.derive(QualityCode.worstOf(match.getQuality(), inputQv.getQuality()));
        }

        // Tells synchronousTransformInternal to use the fallback.
        throw new MappingNotFoundException();
    }

    @Override
    synchronized void executeUpdateInternal() {
        // gather also clears every mapping's dirty flag, so executeUpdate reschedules only for
        // changes that arrive afterwards.
        this.map = ((DynamicMappingCollection) mappingCollection).gather();
    }

    private class DynamicMappingCollection implements MappingCollection {
        /**
         * The lock is the outer transform, so the collection's checks, the listeners and
         * scheduleNow all use the same monitor as the synchronized methods. Because the monitor is
         * reentrant, a listener can call scheduleNow while holding it.
         */
        private final Object lock = DynamicMapTransform.this;
        final List<DynamicMapping> mappings = new ArrayList<>();

        DynamicMappingCollection(@Nonnull BindingContext bindingContext, @Nonnull MapTransformConfig mapTransformConfig)
                throws MapTransformConfigException {

            var inputFactory = MappingElementFactory.get(mapTransformConfig.inputType, bindingContext);
            var outputFactory = MappingElementFactory.get(mapTransformConfig.outputType, bindingContext);

            // Each entry must be an object with "input" and "output". The input element is built
            // by the input type's factory and the output element by the output type's factory.
            for (JsonElement mapping : mapTransformConfig.mappings) {
                MappingElement inputElement = inputFactory.create(mapping.getAsJsonObject().get("input"));
                MappingElement outputElement = outputFactory.create(mapping.getAsJsonObject().get("output"));

                mappings.add(new DynamicMapping(inputElement, outputElement));
            }
        }

        @Override
        public boolean isReady() {
            synchronized (lock) {
                // True only when every mapping has both a key and a value; an empty mapping list
                // counts as ready.
                return mappings.stream().allMatch(DynamicMapping::isReady);
            }
        }

        @Override
        public boolean isDirty() {
            synchronized (lock) {
                return mappings.stream().anyMatch(DynamicMapping::isDirty);
            }
        }

        Pair<Map<Object, QualifiedValue>, Map<BigDecimal, QualifiedValue>> gather() {
            synchronized (lock) {
                var pair = Pair.<Map<Object, QualifiedValue>, Map<BigDecimal, QualifiedValue>>of(new HashMap<>(), new TreeMap<>());

                // Mappings are processed in list order, so when two mappings have equal keys the
                // later one wins.
                mappings.stream()
                        .map(DynamicMapping::getAndClear)
                        .forEach(mapping -> {
                            var key = mapping.getKey();
                            // Uses the same BigDecimal conversion as getOutput so that stored keys
                            // and lookup keys agree. If conversion fails, the failure is logged
                            // and that mapping is dropped.
                            if (key != null && TypeUtilities.isProperNumber(key.getClass())) {
                                try {
                                    pair.getRight().put(new BigDecimal(Objects.toString(key)), mapping.getValue());
                                } catch (Exception e) {
                                    log.debug("Unable to create mapping with numeric key", e);
                                }
                            } else {
                                // Only the key's raw value is stored; the key's quality is
                                // discarded and only the output's quality is kept.
                                pair.getLeft().put(key, mapping.getValue());
                            }
                        });

                return pair;
            }
        }

        @Override
        public void startup() {
            mappings.forEach(DynamicMapping::startup);
        }

        @Override
        public void shutdown() {
            mappings.forEach(DynamicMapping::shutdown);
        }

        private class DynamicMapping {
            private final MappingElement input;
            private final MappingElement output;
            private QualifiedValue key;
            private QualifiedValue value;
            private boolean dirty = false;

            DynamicMapping(@Nonnull MappingElement input, @Nonnull MappingElement output) {
                this.input = input;
                this.output = output;
            }

            void startup() {
                // An element that reports an initial value fills key or value immediately.
                // Otherwise the field stays null until the element's listener fires, and isReady
                // stays false until then.
                input.startup(this::onKeyChanged).ifPresent(v -> key = v);
                output.startup(this::onValueChanged).ifPresent(v -> value = v);
            }

            void shutdown() {
                output.shutdown();
                input.shutdown();
            }

            /**
             * Listeners may be called from the element's own thread, so they take the shared
             * monitor before writing.
             */
            private void onKeyChanged(QualifiedValue newKey) {
                synchronized (lock) {
                    key = newKey;
                    dirty = true;
                    scheduleNow();
                }
            }

            private void onValueChanged(QualifiedValue newValue) {
                synchronized (lock) {
                    value = newValue;
                    dirty = true;
                    scheduleNow();
                }
            }

            @GuardedBy("lock")
            boolean isReady() {
                return key != null && value != null;
            }

            @GuardedBy("lock")
            boolean isDirty() {
                return dirty;
            }

            @GuardedBy("lock")
            Pair<Object, QualifiedValue> getAndClear() {
                // Reached only through gather, which startup and scheduleNow run only after
                // isReady has held, so key is set.
                this.dirty = false;
                return Pair.of(key.getValue(), value);
            }
        }
    }
}
