package com.garvozo.perspective.gateway.model;

import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.PropertyChangeScriptConfig;
import com.garvozo.perspective.common.config.PropertyConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.gateway.api.PerspectiveElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A mapping of all the property change scripts in a Perspective component.
 */
public class PropertyChangeScriptCollection extends HashMap<PropertyKey, PropertyChangeScript> {
    private final PerspectiveElement component;

    // Factory //

    /**
     * Create a property tree change script collection from a property config collection.
     *
     * @param isDesigner If we are in the designer, don't return the EMPTY singleton result
     */
    public static PropertyChangeScriptCollection create(
            @Nonnull PerspectiveElement component,
            @Nullable PropertyConfigCollection propConfig,
            boolean isDesigner
    ) {
        List<Pair<PropertyKey, PropertyChangeScriptConfig>> changeScripts = Collections.emptyList();
        if (propConfig != null) {
            // Find all the property change scripts, and collect them into a list of pairs of key/script
            changeScripts = propConfig.filterByConfig(PropertyConfig::hasEnabledPropertyChangeScript)
                    .map(e -> Pair.of(e.getKey(), e.getValue().onChange))
                    .collect(Collectors.toList());
        }

        // If there are some change scripts, then run with those
        if (!changeScripts.isEmpty()) {
            PropertyChangeScriptCollection collection = new PropertyChangeScriptCollection(component);
            changeScripts.forEach(pair -> collection.put(
                    pair.getLeft(), new PropertyChangeScript(pair.getLeft(), pair.getRight(), component.getLogger())
            ));

            return collection;
        }
        // Or, if we're in the designer, then return an empty (but mutable) version
        // We want that so that when the first script is added, we can listen and quickly spin one up
        // without making the designer/session updates less efficient
        else if (isDesigner) {
            return new PropertyChangeScriptCollection(component);
        }
        // Otherwise, use the shared empty collection as the static singleton to avoid allocation
        else {
            return EMPTY;
        }
    }

    // Ctor & Config //

    private PropertyChangeScriptCollection(PerspectiveElement component) {
        this.component = component;
    }

    // Lifecycle //

    public void startup() {
        // A script that fails to start is logged and skipped, so the rest still start; it stays in
        // the map.
        for (PropertyChangeScript script : values()) {
            try {
                script.startup(component);
            } catch (Exception ex) {
                component.getLogger().warn("Unable to start up property change script.", ex);
            }
        }
    }

    public void shutdown() {
        for (PropertyChangeScript script : values()) {
            try {
                script.shutdown();
            } catch (Exception ex) {
                component.getLogger().warn("Unable to shut down property change script.", ex);
            }
        }
    }

    /**
     * Any script change replaces the old instance: shut down and removed, then rebuilt from the
     * new config only if enabled.
     */
    public void applyConfigChange(PropertyConfigChange change) {
        PropertyKey key = change.propertyKey;

        if (change.removedScript) {
            removePropertyChangeScript(key);
        } else if (change.changedScript != null) {
            // Remove the original
            removePropertyChangeScript(key);

            // If the new one is enabled, add it
            if (change.changedScript.isEnabled()) {
                PropertyChangeScript newScript = new PropertyChangeScript(key, change.changedScript, component.getLogger());
                // Put into the map before startup so a later shutdown or removal reaches it even
                // if startup fails.
                put(key, newScript);
                try {
                    newScript.startup(component);
                } catch (Exception ex) {
                    component.getLogger().warn("Unable to start up property change script.", ex);
                }
            }
        }
    }

    private void removePropertyChangeScript(PropertyKey key) {
        PropertyChangeScript removed = remove(key);

        if (removed != null) {
            try {
                removed.shutdown();
            } catch (Exception ex) {
                component.getLogger().warn("Unable to shut down property change script.", ex);
            }
        }
    }

    // Constant Instances //

    @SuppressWarnings("SpellCheckingInspection")
    private static final PropertyChangeScriptCollection EMPTY = new PropertyChangeScriptCollection(null) {};
}
