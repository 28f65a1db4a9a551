/*
 * Holds the designer's current selection of components (or the single view or session) and exposes
 * what all selected items share. The constructor builds, per property scope, a merged JSON tree
 * that contains only the properties every selected item has with matching node types, so one tree
 * can be edited for many components. Editing methods forward changes through the design adapter,
 * addressing every selected path, or only the single path for insert and reorder. The first
 * selected item acts as the anchor for config lookups, type and schema choice. Listeners are
 * notified through the inherited change mechanism when configs are refreshed.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.config.ScriptConfig;
import com.garvozo.perspective.common.messages.property.InsertPropertyChange;
import com.garvozo.perspective.common.messages.property.RemovePropertyChange;
import com.garvozo.perspective.common.messages.property.RenamePropertyChange;
import com.garvozo.perspective.common.messages.property.ReorderPropertyChange;
import com.garvozo.perspective.common.messages.property.WritePropertyChange;
import com.garvozo.perspective.designer.api.ComponentDesignDelegate;
import com.garvozo.perspective.designer.api.ComponentDesignDelegateRegistry;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ComponentSelection extends AbstractChangeable {

    private final DesignAdapter support;
    private final String rootViewPath;
    private final List<SelectedComponent> selection;
    private final Set<String> componentTypes;
    private final ComponentRegistry registry;
    private final DeepSelection deepSelection;

    /**
     * Merged tree per scope; a scope is absent when any selected item lacks it or the items' roots
     * cannot be merged, so getScope returns null then.
     */
    private final Map<PropertyType, JsonObject> properties = new EnumMap<>(PropertyType.class);
    /**
     * Keyed by component path; a duplicate path in the constructor list keeps only the last entry
     * here while selection keeps both.
     */
    private final Map<String, ComponentDetails> details = new HashMap<>();

    public ComponentSelection(@Nonnull ComponentRegistry registry) {
        // Empty selection: no adapter, root path or deep selection, and no merged scopes.
        this(null, null, Collections.emptyList(), registry);
    }

    public ComponentSelection(@Nullable DesignAdapter support,
                              @Nullable String rootViewPath,
                              @Nullable List<ComponentDetails> details,
                              @Nonnull ComponentRegistry registry) {
        // A null list is treated as an empty selection.
        if (details == null) {
            details = Collections.emptyList();
        }

        this.support = support;
        this.rootViewPath = rootViewPath;
        this.registry = registry;

        // Keeps the caller's order; the first entry becomes the anchor.
        selection = details.stream()
            .map(SelectedComponent::new)
            .collect(Collectors.toList());

        componentTypes = details.stream()
            .map(d -> d.componentType)
            .collect(Collectors.toSet());

        // The check counts entries, so even a view listed twice is rejected.
        if (componentTypes.contains("view") && details.size() != 1) {
            throw new IllegalArgumentException("When the view is selected, it must be the only selection.");
        }

        details.forEach(d -> this.details.put(d.path, d));

        // Skipped for an empty list because the scope merge asserts at least one entry.
        if (!details.isEmpty()) {
            for (PropertyType scope : PropertyType.values()) {
                JsonObject intersection = intersect(scope, details);
                if (intersection != null)
                    properties.put(scope, intersection);
            }
        }

        // Read from the adapter once at construction; null without an adapter.
        deepSelection = support != null ? support.getDeepSelection() : null;
    }

    /**
     * Replaces the prop, event and script configs of already known components matched by path;
     * entries for unknown paths are ignored, and the merged property trees are not recomputed.
     * Listeners are notified even when the list is null.
     */
    public void updateConfigs(List<ComponentDetails> newDetails) {
        if (newDetails != null) {
            newDetails.forEach(d -> {
                ComponentDetails component = details.get(d.path);
                if (component != null) {
                    component.propConfig = d.propConfig;
                    component.eventConfig = d.eventConfig;
                    component.scriptConfig = d.scriptConfig;
                }
            });
        }
        fireStateChanged();
    }

    public Optional<DeepSelection> getDeepSelection() {
        return Optional.ofNullable(deepSelection);
    }

    public Optional<EventConfig> getAnchorEventConfig() {
        // The anchor path is always a key of details, since both are built from the same list.
        return getAnchorPath().map(path -> details.get(path).eventConfig);
    }

    public Optional<ScriptConfig> getAnchorScriptConfig() {
        return getAnchorPath().map(path -> details.get(path).scriptConfig);
    }

    public Optional<PropertyConfigCollection> getAnchorPropertyConfigCollection() {
        return getAnchorPath().map(path -> details.get(path).propConfig);
    }

    public String getRootViewPath() {
        return rootViewPath;
    }

    public List<String> getPaths() {
        return selection.stream()
            .map(SelectedComponent::getPath)
            .collect(Collectors.toList());
    }

    public List<ComponentDetails> getComponentDetails() {
        // Order follows the hash map, not the selection order.
        return new ArrayList<>(details.values());
    }

    /**
     * Sends one change addressed to every selected path; requires an adapter.
     */
    public void write(PropertyType scope, String propertyPath, String valueAsJson) {
        List<String> componentPaths = selection.stream().map(s -> s.path).collect(Collectors.toList());
        support.writeProperty(new WritePropertyChange(componentPaths, scope, propertyPath, valueAsJson), true);
    }

    public void renameProperty(PropertyType scope, String pathToParent, String oldName, String newName) {
        List<String> componentPaths = selection.stream().map(s -> s.path).collect(Collectors.toList());
        support.renameProperty(new RenamePropertyChange(
                componentPaths,
                scope,
                pathToParent,
                oldName,
                newName
        ), true);
    }

    /**
     * Only acts for a single selection; with zero or several components the call does nothing.
     */
    public void insertProperty(PropertyType scope, String path, int index, String json) {
        if (selection.size() == 1) {
            support.insertProperty(new InsertPropertyChange(selection.get(0).path, scope, path, index, json));
        }
    }

    public void reorderProperty(PropertyType scope, String path, int oldIndex, int newIndex, String json) {
        if (selection.size() == 1) {
            support.reorderProperty(new ReorderPropertyChange(selection.get(0).path, scope, path, oldIndex, newIndex, json));
        }
    }

    public void removeProperty(PropertyType scope, String pathToParent, String name) {
        List<String> componentPaths = selection.stream().map(s -> s.path).collect(Collectors.toList());
        support.removeProperty(new RemovePropertyChange(componentPaths, scope, pathToParent, name), true);
    }

    /**
     * Removes by position rather than by name under the same parent path.
     */
    public void removeProperty(PropertyType scope, String pathToParent, int index) {
        List<String> componentPaths = selection.stream().map(s -> s.path).collect(Collectors.toList());
        support.removeProperty(new RemovePropertyChange(componentPaths, scope, pathToParent, index), true);
    }

    /**
     * Unlike the other edits, this issues one adapter call per selected component.
     */
    public void removeChildPropertyConfigs(PropertyType scope, String propertyPath) {
        for (SelectedComponent component : selection) {
            support.removeChildPropertyConfigs(component.path, scope, propertyPath);
        }
    }

    /**
     * Folds the pairwise merge over all items left to right. Example: with three items whose
     * second lacks the scope, the loop returns null at i = 1; if merging the first two yields
     * null, the loop stops and null is returned without reading the third.
     */
    @Nullable
    private static JsonObject intersect(PropertyType scope, List<ComponentDetails> details) {
        assert !details.isEmpty();

        if (details.size() == 1)
            return details.get(0).getScope(scope);

        JsonObject intersected = details.get(0).getScope(scope);
        int i = 1;
        while (intersected != null && i < details.size()) {
            JsonObject obj = details.get(i).getScope(scope);
            if (obj == null)
                return null;
            else
                intersected = intersect(intersected, obj);

            i++;
        }

        return intersected;
    }

    /**
     * Merges two nodes by their "$" metadata type, keeping the first node's metadata. Maps keep
     * only keys present in both whose children merge; a child that fails is dropped while the map
     * survives. Arrays need equal length and every element pair must merge, else the result is
     * null. For example, {a: qv, b: array of 2} and {a: qv, b: array of 3, c: map} give a map
     * holding only a.
     */
    private static JsonObject intersect(JsonObject first, JsonObject second) {
        DollarMeta meta1 = new DollarMeta(first.getAsJsonArray("$"));
        DollarMeta meta2 = new DollarMeta(second.getAsJsonArray("$"));

        if (!meta1.nodeType.equals(meta2.nodeType))
            return null; // Cannot intersect properties of different types

        switch (meta1.nodeType) {
            case "map":
                JsonObject mapObject = new JsonObject();
                mapObject.add("$", meta1.getAsJsonArray());

                // Keys starting with "$" hold metadata or array content, not child properties.
                first.keySet().stream()
                    .filter(k -> !k.startsWith("$"))
                    .forEach(key -> {
                        if (second.has(key)) {
                            JsonObject merged = intersect(first.getAsJsonObject(key), second.getAsJsonObject(key));
                            if (merged != null) {
                                mapObject.add(key, merged);
                            }
                        }
                    });

                return mapObject;

            case "array":
                JsonArray array1 = first.getAsJsonArray("$a");
                JsonArray array2 = second.getAsJsonArray("$a");
                // Any length mismatch rejects the array, which a parent map then drops.
                if (array1.size() != array2.size()) {
                    return null;
                }
                JsonArray intersectedArray = new JsonArray();

                for (int i = 0; i < array1.size(); i++) {
                    JsonObject intersectedArrayElement = intersect(array1.get(i).getAsJsonObject(), array2.get(i).getAsJsonObject());
                    if (intersectedArrayElement == null) {
                        return null;
                    }
                    intersectedArray.add(intersectedArrayElement);
                }
                JsonObject arrayObject = new JsonObject();
                arrayObject.add("$", meta1.getAsJsonArray());
                arrayObject.add("$a", intersectedArray);
                return arrayObject;

            case "qv":
            // Leaf nodes of these types are taken from the first item unchanged; their values are
            // not compared.
            case "ds":
                return first;

            default:
                //noinspection UnnecessaryDefault
                return null; // invalid type string or a type we can't intersect
        }
    }

    /**
     * The anchor is the first entry of the constructor's list.
     */
    public Optional<String> getAnchorPath() {
        if (isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(selection.get(0).path);
        }
    }


    public Optional<String> getAnchorType() {
        if (isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(selection.get(0).type);
        }
    }

    public JsonObject getScope(PropertyType scope) {
        return properties.get(scope);
    }

    public boolean isEmpty() {
        return selection.isEmpty();
    }

    public int getSelectionCount() {
        return selection.size();
    }

    public boolean isSession() {
        return componentTypes.contains("session");
    }

    public boolean isView() {
        return componentTypes.contains("view");
    }

    public boolean isComponents() {
        // Session selections also count here, since only the view is excluded.
        return !isEmpty() && !isView();
    }

    /**
     * Compares path depth only: paths 0:1:2 and 0:4:0 both have depth 3, so the result is true.
     * limit(2) stops counting once a second distinct depth appears.
     */
    public boolean isSiblings() {
        if (isView() || getSelectionCount() < 1) {
            return false;
        }
        if (getSelectionCount() == 1) {
            return true;
        } else {
            return selection.stream().map(SelectedComponent::getDepth).distinct().limit(2).count() == 1;
        }
    }

    public boolean containsRootContainer() {
        if (getSelectionCount() < 1) {
            return false;
        } else {
            // The root container has path "0".
            return selection.stream().anyMatch(s -> "0".equals(s.path));
        }
    }

    @Nullable
    public JsonSchema getPropsSchema() {
        // Session and view use fixed schemas; components use their type's schema only when all
        // share one type, else null.
        if (isSession()) {
            return PerspectiveModule.SESSION_PROPS_SCHEMA;
        } else if (isView()) {
            return PerspectiveModule.VIEW_SCHEMA;
        } else if (componentTypes.size() == 1) {
            ComponentDescriptor descriptor = registry.get().get(selection.get(0).type);
            if (descriptor != null) {
                return descriptor.schema();
            }
        }

        return null;
    }

    @Nullable
    public JsonSchema getPositionSchema(DeepSelection deep) {
        // Returns the parent's child position schema only when the deep selection sits exactly one
        // level above the selection: deep path 0:1 (2 segments) with selected 0:1:3 (3 segments)
        // qualifies.
        if (isSiblings() && deep != null) {
            int selectionDepth = selection.get(0).getDepth();
            int parentDepth = StringUtils.split(deep.path, ':').length;
            if (parentDepth == selectionDepth - 1) {
                ComponentDescriptor parentType = registry.get().get(deep.type);
                if (parentType != null) {
                    return parentType.childPositionSchema();
                }
            }
        }
        return null;
    }

    public Optional<ComponentDesignDelegate> getDesignDelegate() {
        // Needs one shared component type and an adapter for its designer context; the anchor's
        // type is then looked up.
        if (componentTypes.size() == 1 && support != null) {
            ComponentDesignDelegateRegistry registry = PerspectiveDesignerInterface.get(support.getContext())
                .getComponentDesignDelegateRegistry();

            return registry.find(selection.get(0).type);
        }
        return Optional.empty();
    }


    /**
     * Caches the colon-split path so depth checks do not re-split; StringUtils.split drops empty
     * tokens, so 0::1 has depth 2.
     */
    private static class SelectedComponent {
        String type;
        String path;
        String[] pathSplit;

        SelectedComponent(ComponentDetails details) {
            this.type = details.componentType;
            this.path = details.path;
            this.pathSplit = StringUtils.split(path, ':');
        }

        public String getPath() {
            return path;
        }

        public int getDepth() {
            return pathSplit.length;
        }
    }
}
