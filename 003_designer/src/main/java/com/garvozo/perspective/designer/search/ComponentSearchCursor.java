/*
 * Walks one component and, recursively, all of its children, adding a cursor for each part of the
 * component that the chosen search categories include. Properties give four property cursors, one
 * for each property type; actions give an ActionCursor; scripts give a ScriptCursor. A
 * PropertyConfigCursor is always added and is given the categories. Children get a cursor of this
 * same type with the same categories, so the whole tree is searched with one selection.
 */
package com.garvozo.perspective.designer.search;

import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.findreplace.AbstractDeferredCursor;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.ComponentConfig;

import java.util.Collection;

public class ComponentSearchCursor extends AbstractDeferredCursor {

    private final ViewSearchContext context;
    private final ResourcePath viewPath;
    private final ComponentConfig component;
    private final StringPath componentPath;
    private final Collection<Object> categories;

    ComponentSearchCursor(
        ViewSearchContext context,
        ResourcePath viewPath,
        StringPath parentPath,
        ComponentConfig component,
        Collection<Object> categories
    ) {
        this.context = context;
        this.viewPath = viewPath;
        // The component's own path is its parent's path plus its name, so each level of children
        // nests one step deeper.
        this.componentPath = parentPath.getChildPath(component.getName());
        this.component = component;
        this.categories = categories;
    }

    @Override
    protected void initialize() {
        // Properties are split by type so that each result can be tied to custom, props, meta or
        // position.
        if (categories.contains(ViewSearchCategories.Properties)) {
            addSearchCursor(new PropertySearchCursor(context, viewPath, componentPath, PropertyType.custom, component.custom));
            addSearchCursor(new PropertySearchCursor(context, viewPath, componentPath, PropertyType.props, component.props));
            addSearchCursor(new PropertySearchCursor(context, viewPath, componentPath, PropertyType.meta, component.meta));
            addSearchCursor(new PropertySearchCursor(context, viewPath, componentPath, PropertyType.position, component.position));
        }

        if (categories.contains(ViewSearchCategories.Actions)) {
            addSearchCursor(new ActionCursor(context, viewPath, componentPath, component.events));
        }

        if (categories.contains(ViewSearchCategories.Scripts)) {
            addSearchCursor(new ScriptCursor(context, viewPath, componentPath, component.scripts));
        }

        // Added whatever categories were chosen; the categories are passed in rather than checked
        // here.
        addSearchCursor(new PropertyConfigCursor(context, viewPath, componentPath, categories, component.propConfig));

        // Leaf components may have null children; each child is walked with the same view and
        // categories.
        if (component.children != null) {
            component.children.forEach(child -> addSearchCursor(new ComponentSearchCursor(context, viewPath, componentPath, child, categories)));
        }
    }

}
