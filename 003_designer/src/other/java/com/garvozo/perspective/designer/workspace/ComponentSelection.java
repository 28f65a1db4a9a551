/*
 * Holds the designer's current selection (components, or the view alone, or the session) and
 * presents it as one editable target. The constructor indexes the given details by path, records
 * their types, and computes, for every property scope, the JSON intersection across all selected
 * items, keeping only what they share, so an editor shows common properties only. Edits go the
 * other way: write, rename and remove send one change that names every selected path, while insert
 * and reorder act only on a single selection. The first selected item is the anchor whose configs
 * and type stand for the selection; updateConfigs refreshes configs and notifies listeners.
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

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ComponentSelection extends AbstractChangeable {

    /**
     * Null for selections built with the registry-only constructor; the editing methods call it
     * without a check, so they need a selection built with an adapter.
     */
    private final DesignAdapter support;

    private final String rootViewPath;
    private final List<SelectedComponent> selection;
    private final Set<String> componentTypes;
    private final ComponentRegistry registry;
    private final DeepSelection deepSelection;

    /**
     * Holds only the scopes whose intersection is non-null, so getScope returns null for the rest.
     */
    private final Map<PropertyType, JsonObject> properties = new EnumMap<>(
        PropertyType.class);
    /**
     * Keyed by component path; if a path appears twice, the later details replace the earlier one
     * here, while the selection list keeps both.
     */
    private final Map<String, ComponentDetails> details = new HashMap<>();

    public ComponentSelection(@NonNull ComponentRegistry registry) {
        // Gives an empty selection with no adapter, no view path and no deep selection.
        this(null, null, Collections.emptyList(), registry);
    }

    public ComponentSelection(
        @Nullable DesignAdapter support,
        @Nullable  String rootViewPath,
        @Nullable  List<ComponentDetails> details,
        @NonNull ComponentRegistry registry
    ) {
        if (details == null) {
            details = Collections.emptyList();
        }
        this.support = support;
        this.rootViewPath = rootViewPath;
        this.registry = registry;

        this.selection = details
            .stream()
            .map(SelectedComponent::new)
            .collect(Collectors.toList());

        this.componentTypes = details
            .stream()
            .map(d -> d.componentType)
            .collect(Collectors.toSet());

        // For example, details for the view and a button together throw, while the view alone is
        // accepted.
        if (componentTypes.contains("view") && (details.size() != 1)) {
            throw new IllegalArgumentException("When the view is selected, it must be the only selection.");
        }

        details.forEach(d -> this.details.put(d.path, d));

        // Skipped when nothing is selected, since the intersect helper requires a non-empty list.
        if (!details.isEmpty()) {
            for (PropertyType scope : PropertyType.values()) {
                JsonObject intersection = intersect(scope, details);
                if (intersection != null) {
                    properties.put(scope, intersection);
                }
            }
        }
        this.deepSelection = support != null ? support.getDeepSelection() : null;
    }

    /**
     * Only the three config fields of paths already in the selection are replaced; unknown paths
     * are ignored, the intersected scope JSON is not recomputed, and listeners are notified even
     * when newDetails is null.
     */
    public void updateConfigs(List<ComponentDetails> newDetails) {
        if (newDetails != null) {
            newDetails.forEach(d -> {
                ComponentDetails component = this.details.get(d.path);
                if (component != null) {
                    component.propConfig = d.propConfig;
                    component.eventConfig = d.eventConfig;
                    component.scriptConfig = d.scriptConfig;
                }
            });
        }
        fireStateChanged();
    }

    public List<String> getComponentTypes() {
        // Copied from a set, so the order is not guaranteed.
        return new ArrayList<>(componentTypes);
    }

    public Optional<DeepSelection> getDeepSelection() {
        return Optional.ofNullable(deepSelection);
    }

    public Optional<EventConfig> getAnchorEventConfig() {
        // The anchor path always has an entry in details, because every selected path was put into
        // that map by the constructor.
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
        return selection
            .stream()
            .map(SelectedComponent::getPath)
            .collect(Collectors.toList());
    }

    public List<ComponentDetails> getComponentDetails() {
        return new ArrayList<>(details.values());
    }

    public void write(PropertyType scope, String propertyPath, String valueAsJson) {
        // One change carries every selected path, so a single write applies to the whole
        // selection.
        List<String> componentPaths = selection.stream().map(s -> s.path).collect(Collectors.toList());
        support.writeProperty(new WritePropertyChange(componentPaths, scope, propertyPath, valueAsJson), true);
    }

    public void renameProperty(PropertyType scope, String pathToParent, String oldName, String newName) {
        List<String> componentPaths = selection.stream().map(s -> s.path).collect(Collectors.toList());
        support.renameProperty(new RenamePropertyChange(componentPaths, scope, pathToParent, oldName, newName), true);
    }

    public void removeProperty(PropertyType scope, String pathToParent, String name) {
        List<String> componentPaths = selection.stream().map(s -> s.path).collect(Collectors.toList());
        support.removeProperty(new RemovePropertyChange(componentPaths, scope, pathToParent, name), true);
    }

    /**
     * Removes a child by its position under the parent rather than by name.
     */
    public void removeProperty(PropertyType scope, String pathToParent, int index) {
        List<String> componentPaths = selection.stream().map(s -> s.path).collect(Collectors.toList());
        support.removeProperty(new RemovePropertyChange(componentPaths, scope, pathToParent, index), true);
    }

    /**
     * With zero or several components selected, the call does nothing and reports no error.
     */
    public void insertProperty(PropertyType scope, String path, int index, String json) {
        // Only applied when exactly one component is selected
        if (selection.size() == 1) {
            support.insertProperty(new InsertPropertyChange(selection.get(0).path, scope, path, index, json));
        }
    }

    public void reorderProperty(PropertyType scope, String path, int oldIndex, int newIndex, String json) {
        // Only applied when exactly one component is selected
        if (selection.size() == 1) {
            support.reorderProperty(new ReorderPropertyChange(selection.get(0).path, scope, path, oldIndex, newIndex, json));
        }
    }

    /**
     * Unlike the other edits, this makes one adapter call per selected component.
     */
    public void removeChildPropertyConfigs(PropertyType scope, String propertyPath) {
        for (SelectedComponent component : selection) {
            support.removeChildPropertyConfigs(component.path, scope, propertyPath);
        }
    }

    /**
     * Given a component scope and a list of component selections, compute the intersection of all components in the
     * list for the given scope. If there's only one element, then that has the intersection.
     *
     * @param scope the scope (props/meta/etc.) to intersect across components
     * @param details a list of component details to intersect. Size must be nonzero.
     * @return the intersection as a json object
     */
    private static @Nullable JsonObject intersect(PropertyType scope, List<ComponentDetails> details) {
        // The assert only runs when assertions are enabled; the constructor guards against the
        // empty case itself.
        assert (!details.isEmpty());

        // special case for singular selection - just grab it
        if (details.size() == 1) {
            // Returns the same object held by the component details, not a merged copy.
            return details.get(0).getScope(scope);
        }

        // For three components, the first scope is intersected with the second, then that result
        // with the third; the loop ends early once a result becomes null.
        JsonObject intersected = details.get(0).getScope(scope);
        int i = 1;
        while (intersected != null && i < details.size()) {
            JsonObject obj = details.get(i).getScope(scope);
            // Any component lacking this scope makes the whole intersection null.
            if (obj == null) {
                return null;
            }
            intersected = intersect(intersected, obj);
            i++;
        }
        return intersected;
    }

    /**
     * Given two json objects, intersect them. If their node types differ, provide {@code null}.
     *
     * @param obj1 the first json object
     * @param obj2 the second json object
     * @return the intersection of the json
     */
    private static JsonObject intersect(JsonObject obj1, JsonObject obj2) {
        // Each node carries metadata in its "$" entry; only the node types read from it decide how
        // the pair is merged.
        DollarMeta meta1 = new DollarMeta(obj1.getAsJsonArray("$"));
        DollarMeta meta2 = new DollarMeta(obj2.getAsJsonArray("$"));

        if (meta1.nodeType.equals(meta2.nodeType)) {
            switch (meta1.nodeType) {
                case "map":
                    JsonObject mapObject = new JsonObject();
                    // The merged map reuses the first object's metadata.
                    mapObject.add("$", meta1.getAsJsonArray());

                    // Keys starting with "$" are metadata and are skipped. For example, children
                    // {a, b} and {b, c} keep only b, and b is dropped too if its own intersection
                    // is null.
                    obj1.keySet().stream().filter(k -> !k.startsWith("$")).forEach(key -> {
                        if (obj2.has(key)) {
                            JsonObject merged = intersect(obj1.getAsJsonObject(key), obj2.getAsJsonObject(key));
                            if (merged != null) {
                                mapObject.add(key, merged);
                            }
                        }
                    });
                    return mapObject;

                case "array":
                    JsonArray array1 = obj1.getAsJsonArray("$a");
                    JsonArray array2 = obj2.getAsJsonArray("$a");
                    // Elements are paired by index; two arrays of length 3 merge element by
                    // element, while lengths 3 and 2 give null.
                    if (array1.size() == array2.size()) {
                        JsonArray intersectedArray = new JsonArray();

                        for (int i = 0; i < array1.size(); i++) {
                            JsonObject intersectedArrayElement = intersect(array1.get(i).getAsJsonObject(),
                                array2.get(i).getAsJsonObject());

                            // One element that cannot be merged drops the whole array, whereas in
                            // a map only the mismatched key is dropped.
                            if(intersectedArrayElement == null){
                                return null;
                            }

                            intersectedArray.add(intersectedArrayElement);
                        }

                        JsonObject arrayObject = new JsonObject();
                        arrayObject.add("$", meta1.getAsJsonArray());
                        arrayObject.add("$a", intersectedArray);

                        return arrayObject;
                    }
                    else {
                        // can't intersect arrays of different sizes
                        return null;
                    }

                case "qv", "ds":
                    // matching node types; the first object is taken as is
                    return obj1;

                default:
                    // other node types can't be intersected
                    return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * The anchor is the first entry, in the order the details were given to the constructor.
     */
    public Optional<String> getAnchorPath() {
        if (isEmpty()) {
            return Optional.empty();
        }
        else {
            return Optional.of(selection.get(0).path);
        }
    }

    public Optional<String> getAnchorType() {
        if (isEmpty()) {
            return Optional.empty();
        }
        else {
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
        return !(isEmpty() || isView());
    }

    public boolean isSiblings() {
        // One component is trivially a sibling set; with several, only depth is compared, so
        // components at the same depth under different parents also pass.
        if (isView() || getSelectionCount() < 1) {
            return false;
        }
        else if (getSelectionCount() == 1) {
            return true;
        }
        else {
            // Depth counts the ":"-separated parts; "0:1" and "0:3" both have depth 2 and pass,
            // while adding "0:1:0" (depth 3) fails.
            return selection
                .stream()
                .map(SelectedComponent::getDepth)
                .distinct()
                .limit(2) // early exit check
                .count() == 1;
        }
    }

    public boolean containsRootContainer() {
        if (getSelectionCount() < 1) {
            return false;
        }

        // Only a path of exactly "0" counts here, not paths nested under it.
        return selection.stream().anyMatch(s -> "0".equals(s.path));
    }

    public @Nullable JsonSchema getPropsSchema() {
        // Session is checked before view; a selection of mixed component types falls through to
        // null.
        if (isSession()) {
            return PerspectiveModule.SESSION_PROPS_SCHEMA;
        }
        else if (isView()) {
            return PerspectiveModule.VIEW_SCHEMA;
        }
        else if (componentTypes.size() == 1) {
            // Because only one type is present, the first entry's type is every entry's type.
            ComponentDescriptor descriptor = registry.get().get(selection.get(0).type);
            if (descriptor != null) {
                return descriptor.schema();
            }
        }
        return null;
    }

    /**
     * For example, a deep selection at "0:1" (depth 2) over selected siblings at depth 3 returns
     * that parent type's child position schema; any other depth, an unknown type or a null deep
     * selection gives null.
     */
    public @Nullable JsonSchema getPositionSchema(DeepSelection deep) {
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
        // A delegate is only looked up when every selected item shares one type and an adapter is
        // present.
        if (componentTypes.size() == 1 && support != null) {
            ComponentDesignDelegateRegistry registry = PerspectiveDesignerInterface
                .get(support.getContext())
                .getComponentDesignDelegateRegistry();

            return registry.find(selection.get(0).type);
        }
        return Optional.empty();
    }

    /**
     * Splits the path once at construction so depth checks do not re-split it; StringUtils.split
     * treats adjacent ":" separators as one.
     */
    private static class SelectedComponent {

        String type;
        String path;
        String[] pathSplit;

        SelectedComponent(ComponentDetails details) {
            type = details.componentType;
            path = details.path;
            pathSplit = StringUtils.split(path, ':');
        }

        public String getPath() {
            return path;
        }

        public int getDepth() {
            return pathSplit.length;
        }
    }

}
