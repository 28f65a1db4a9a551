/*
 * Makes the binding and property-change script settings of one view or component searchable, one
 * property at a time. `initialize` walks the property config map and checks the chosen categories
 * for each entry. A binding becomes one JSON cursor over its config, plus one cursor for each
 * transform that has a type. Labels use the localized binding or transform name, or the raw type
 * id when the registry has no match. An onChange script becomes a single search object. Edits to
 * it write straight back into the shared config object and ask the context to save the view.
 */
package com.garvozo.perspective.designer.search;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.findreplace.AbstractDeferredCursor;
import com.garvozo.ignition.designer.findreplace.DefaultSearchObject;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.PropertyChangeScriptConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.DesignerBindingRegistry;
import com.garvozo.perspective.designer.binding.DesignerBindingRegistryImpl;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class PropertyConfigCursor extends AbstractDeferredCursor {

    private final ViewSearchContext context;
    private final ResourcePath viewPath;
    private final StringPath componentPath;
    /**
     * Only `ViewSearchCategories.Bindings` and `ViewSearchCategories.Scripts` are checked here, so
     * any other category in this collection has no effect on this cursor.
     */
    private final Collection<Object> categories;

    /**
     * May be null, or may hold a null `configs` map; in either case `initialize` adds nothing.
     */
    private final PropertyConfigCollection propertyConfigCollection;

    PropertyConfigCursor(
            ViewSearchContext context,
            ResourcePath viewPath,
            StringPath componentPath,
            Collection<Object> categories, PropertyConfigCollection propertyConfigCollection) {

        this.context = context;
        this.viewPath = viewPath;
        this.componentPath = componentPath;
        this.categories = categories;
        this.propertyConfigCollection = propertyConfigCollection;
    }

    @Override
    protected void initialize() {

        if (propertyConfigCollection == null)
            return;

        if (propertyConfigCollection.configs == null)
            return;

        // A single property can add both a binding cursor and a script object when both categories
        // are selected.
        propertyConfigCollection.configs.forEach((key, config) -> {
            if (categories.contains(ViewSearchCategories.Bindings) && config.binding != null)
                addBinding(key, config.binding);

            if (categories.contains(ViewSearchCategories.Scripts) && config.onChange != null)
                addPropertyChangeScript(key, config.onChange);
        });
    }

    private void addBinding(PropertyKey property, BindingConfig binding) {
        // `findBinding` and `findTransform` are called through the implementation type, so the
        // registry returned for this designer context must be that class or the cast throws
        // `ClassCastException`.
        DesignerBindingRegistryImpl registry = (DesignerBindingRegistryImpl) DesignerBindingRegistry.get(context.getContext());
        // Looks up the binding type, turns its name key into localized text, and falls back to the
        // raw `binding.type` string when the type is not registered. The label is worked out once,
        // not each time a location is shown.
        String bindingType = registry.findBinding(binding.type)
            .map(BindingDesignDelegate::getNameKey)
            .map(key -> BundleUtil.i18n(key))
            .orElse(binding.type);

        // Only `binding.config` is searched here; transforms get their own cursors below. An
        // example location is "views/Main/root/Label (<binding name> binding on props.text)".
        addSearchCursor(new AbstractJsonCursor(context, viewPath, componentPath, binding.config) {
            @Override
            protected String getLocation() {
                return String.format(
                    "%s (%s binding on %s)",
                    context.getComponentLocation(viewPath, componentPath),
                    bindingType,
                    property);
            }
        });

        if (binding.transforms != null) {
            // The counter goes up before the blank-type check, so the `#n` in a label is the
            // transform's 1-based position in the list. If the second transform has no type and is
            // skipped, the third is still labelled `#3`.
            int sequence = 0;
            for (JsonObject transform : binding.transforms) {
                sequence++;
                // The anonymous cursor below needs an effectively final copy of the counter to
                // capture.
                int index = sequence;
                // A missing `type` key reads as "", which fails the blank check, so that transform
                // is skipped entirely.
                String type = JsonUtilities.readString(transform, "type", "");

                if (StringUtils.isNotBlank(type)) {
                    String transformName = registry.findTransform(type)
                        .map(BindingDesignDelegate::getNameKey)
                        .map(key -> BundleUtil.i18n(key))
                        .orElse(type);

                    addSearchCursor(new AbstractJsonCursor(context, viewPath, componentPath, transform) {
                        @Override
                        protected boolean predicate(JsonPath path) {
                            // Rejects only the top-level `type` key of the transform object, so
                            // the transform's type id is never reported as a match. Nested keys
                            // that are also named `type` are still searched.
                            return !JsonPath.ROOT.createChildPath("type").equals(path);
                        }

                        @Override
                        protected String getLocation() {
                            return String.format(
                                "%s (%s transform #%d on %s)",
                                context.getComponentLocation(viewPath, componentPath),
                                transformName,
                                index,
                                property);
                        }
                    });
                }
            }
        }
    }

    private void addPropertyChangeScript(PropertyKey property, PropertyChangeScriptConfig config) {
        // The location is formatted once, when the object is built, from the view location and the
        // property key.
        addSearchObject(DefaultSearchObject.newBuilder()
            .setLocation(
                "%s (onChange script on '%s')",
                context.getComponentLocation(viewPath, componentPath),
                property.toString())
            .setPropertyName("script")
            .setValue(config.script)
            .whenAltered(newScript -> {
                // Writes into the same config instance that the context cached for this view, so
                // the notify call that follows saves this change along with the rest of the view.
                config.script = newScript;
                context.notifyViewUpdated(viewPath);
            })
            .onLocate(() -> context.open(viewPath))
            .setMutable(context.isLocal(viewPath))
            .build());
    }

}
