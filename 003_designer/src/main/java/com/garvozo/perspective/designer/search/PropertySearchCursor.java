/*
 * Searches one JSON property tree (custom, props or params) of a view or component, matching keys
 * as well as values. Each match is reported as the property type, a dot, and the path of the match
 * within that tree.
 */
package com.garvozo.perspective.designer.search;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.perspective.common.api.PropertyType;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class PropertySearchCursor extends AbstractJsonCursor {

    /**
     * Prefix for every reported property name, for example `props` or `custom`.
     */
    private final PropertyType propertyType;

    PropertySearchCursor(
        @NonNull ViewSearchContext context,
        @NonNull ResourcePath viewPath,
        @NonNull StringPath componentPath,
        @NonNull PropertyType propertyType,
        @Nullable JsonObject rootObject) {

        super(context, viewPath, componentPath, rootObject);

        this.propertyType = propertyType;
    }

    @Override
    protected boolean isSearchKeys() {
        // Turns on matching of key names, not only values.
        return true;
    }

    @Override
    protected String getProperty(JsonPath propertyPath) {
        // Joins the type and the path's string form, for example the `props` type plus a path
        // gives "props.<path>".
        return propertyType + "." + propertyPath;
    }

}
