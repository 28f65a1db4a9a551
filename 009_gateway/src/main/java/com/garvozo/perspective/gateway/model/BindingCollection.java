/*
 * Maps property keys to binding harnesses for an element, building each harness from a property
 * config with an enabled binding through a caller-supplied BindingHarnessMaker. resolveReferences,
 * startup and shutdown are applied to every harness, and each failure is logged so one bad binding
 * does not stop the others. applyConfigChange replaces or removes single bindings at runtime,
 * always shutting down the old harness first. When there are no bindings outside the designer, the
 * shared EMPTY instance is returned, which rejects config changes.
 */
package com.garvozo.perspective.gateway.model;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.PropertyConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.messages.PropertyConfigChange;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

public class BindingCollection extends HashMap<PropertyKey, AbstractBindingHarness> {

    private final BindingHarnessMaker factory;
    private final LoggerEx log;

    public static BindingCollection create(@Nullable PropertyConfigCollection propConfigs,
                                           @Nonnull BindingHarnessMaker factory,
                                           @Nonnull LoggerEx log) {
        // Non-designer callers get EMPTY when nothing is bound.
        return create(propConfigs, factory, log, false);
    }

    public static BindingCollection create(@Nullable PropertyConfigCollection propConfigs,
                                           @Nonnull BindingHarnessMaker factory,
                                           @Nonnull LoggerEx log,
                                           boolean isDesigner) {
        List<Pair<PropertyKey, BindingConfig>> bindingConfigs = Collections.emptyList();

        if (propConfigs != null) {
            bindingConfigs = propConfigs.filterByConfig(PropertyConfig::hasEnabledBinding)
                    .map(e -> Pair.of(e.getKey(), e.getValue().binding))
                    .collect(Collectors.toList());
        }

        // A fresh collection is returned even if every harness fails to build, so it can then be
        // empty but still changeable.
        if (!bindingConfigs.isEmpty()) {
            BindingCollection collection = new BindingCollection(factory, log);
            for (Pair<PropertyKey, BindingConfig> bindingConfig : bindingConfigs) {
                PropertyKey target = bindingConfig.getLeft();
                BindingConfig config = bindingConfig.getRight();
                try {
                    // A failed harness is logged and its property is left unbound; a repeated key
                    // would be overwritten by the later entry.
                    collection.put(target, factory.newBindingHarness(target, config));
                } catch (Exception ex) {
                    log.warnf("Error creating '%s' binding on property '%s'", config.type, target, ex);
                }
            }
            return collection;
        } else if (isDesigner) {
            // return an empty collection that can be changed with future property config changes
            return new BindingCollection(factory, log);
        } else {
            // Shared instance with null factory and log; its lifecycle loops have nothing to
            // iterate.
            return EMPTY;
        }
    }

    private BindingCollection(BindingHarnessMaker factory, LoggerEx log) {
        this.factory = factory;
        this.log = log;
    }

    public void startup() {
        values().forEach(binding -> {
            try {
                binding.startup();
            } catch (Exception ex) {
                log.warnf("Error starting binding \"%s\"", binding, ex);
            }
        });
    }

    /**
     * Resolves the property references of every binding, before they start.
     */
    public void resolveReferences() {
        values().forEach(binding -> {
            try {
                binding.resolveReferences();
            } catch (Exception ex) {
                log.warnf("Error resolving references of binding \"%s\"", binding, ex);
            }
        });
    }

    public void shutdown() {
        values().forEach(binding -> {
            try {
                binding.shutdown();
            } catch (Exception ex) {
                log.warnf("Error shutting down binding \"%s\"", binding, ex);
            }
        });
    }

    /**
     * If a change both sets and removes a binding, alter runs first and the removal then shuts
     * that new binding down, leaving the property unbound.
     */
    public void applyConfigChange(PropertyConfigChange change) {
        if (change.changedBinding != null) {
            alterBinding(change.propertyKey, change.changedBinding);
        }

        if (change.removedBinding) {
            removeBinding(change.propertyKey);
        }
    }

    /**
     * Replace an existing binding (or create anew)
     */
    private void alterBinding(PropertyKey target, BindingConfig bindingConfig) {
        log.tracef("Changing binding, target='%s', type='%s'", target, bindingConfig.type);

        // The old harness is removed and shut down before the new one is built, so a disabled
        // config makes this a plain removal.
        AbstractBindingHarness existingBinding = remove(target);
        if (existingBinding != null) {
            try {
                existingBinding.shutdown();
            } catch (Exception ex) {
                log.warn("Error shutting down previous binding.", ex);
            }
        }

        if (bindingConfig.isEnabled()) {
            try {
                AbstractBindingHarness binding = factory.newBindingHarness(target, bindingConfig);
                // Put happens before startup, so if startup throws the harness stays in the map
                // unstarted.
                put(target, binding);
                binding.startup();
            } catch (Exception ex) {
                log.warn("Unable to create and start newly altered binding.", ex);
            }
        }
    }

    private void removeBinding(PropertyKey target) {
        AbstractBindingHarness existingBinding = remove(target);
        if (existingBinding != null) {
            try {
                existingBinding.shutdown();
            } catch (Exception ex) {
                log.warn("Error shutting down removed binding.", ex);
            }
        }
    }

    @FunctionalInterface
    public interface BindingHarnessMaker {
        /**
         * May throw; create and alterBinding log the failure and leave the property unbound.
         */
        AbstractBindingHarness newBindingHarness(PropertyKey target, BindingConfig config) throws Exception;
    }

    // Static empty binding collection
    public static final BindingCollection EMPTY = new BindingCollection(null, null) {
        @Override
        public void applyConfigChange(PropertyConfigChange change) {
            throw new UnsupportedOperationException();
        }
    };

}
