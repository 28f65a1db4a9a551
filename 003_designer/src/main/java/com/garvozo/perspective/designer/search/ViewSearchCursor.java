/*
 * Root search cursor for one view. `initialize` loads the view's shared config through the context
 * and adds a search object for the view name, which is found but has no edit handler. It then adds
 * child cursors for custom, props and params when Properties is selected, for events when Actions
 * is selected, and for view permissions when the view has them. It always adds a property-config
 * cursor and a cursor for the root component, which are given the category filter themselves.
 */
package com.garvozo.perspective.designer.search;

import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.findreplace.AbstractDeferredCursor;
import com.garvozo.ignition.designer.findreplace.DefaultSearchObject;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.ViewConfig;

import java.util.Collection;

public class ViewSearchCursor extends AbstractDeferredCursor {

    private final ViewSearchContext context;
    private final ResourcePath viewPath;
    private final Collection<Object> categories;

    ViewSearchCursor(ViewSearchContext context, ResourcePath viewPath, Collection<Object> categories) {
        this.context = context;
        this.viewPath = viewPath;
        this.categories = categories;
    }

    @Override
    protected void initialize() {
        // Loads from, or fills, the context's cache, so edits made through any child cursor land
        // on this same instance. A missing resource throws here, before any object is added.
        ViewConfig viewConfig = context.getView(viewPath);

        // No `whenAltered` handler is set, so the view name is searchable but this object gives no
        // way to change it.
        addSearchObject(DefaultSearchObject.newBuilder()
            .setLocation(context.getComponentLocation(viewPath, StringPath.ROOT))
            .setPropertyName("View Name")
            .setValue(viewPath.getName())
            .onLocate(() -> context.open(viewPath))
            .build());

        if (categories.contains(ViewSearchCategories.Properties)) {
            addSearchCursor(new PropertySearchCursor(
                context, viewPath, StringPath.ROOT, PropertyType.custom, viewConfig.custom));

            addSearchCursor(new PropertySearchCursor(
                context, viewPath, StringPath.ROOT, PropertyType.props, viewConfig.props));

            addSearchCursor(new PropertySearchCursor(
                context, viewPath, StringPath.ROOT, PropertyType.params, viewConfig.params));
        }

        if (categories.contains(ViewSearchCategories.Actions)) {
            addSearchCursor(new ActionCursor(
                context, viewPath, StringPath.ROOT, viewConfig.events));
        }

        // Null permissions skip the cursor. The subclass adds a " (view security)" suffix so these
        // matches can be told apart from component security.
        if (viewConfig.permissions != null) {
            addSearchCursor(new PermissionsCursor(
                context, viewPath, StringPath.ROOT, viewConfig.permissions) {

                @Override
                protected String getLocation() {
                    return super.getLocation() + " (view security)";
                }
            });
        }

        // Added whatever categories are selected, because `PropertyConfigCursor` checks Bindings
        // and Scripts itself.
        addSearchCursor(new PropertyConfigCursor(
            context, viewPath, StringPath.ROOT, categories, viewConfig.propConfig));

        // The root component is given the categories so that it, and presumably its children,
        // apply the same filter.
        addSearchCursor(new ComponentSearchCursor(
            context, viewPath, StringPath.ROOT, viewConfig.root, categories));
    }

}
