package com.garvozo.perspective.designer.model;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.perspective.common.api.PropertyType;

/**
 * A path to a property on a component: the component path, the property type and the path into the property.
 */
public class PropertyPath {

    private final ComponentPath componentPath;
    private final PropertyType propertyType;
    private final JsonPath propertyPath;

    /**
     * Creates a new {@link PropertyPath} from the component path to the component owning the property, the type of the
     * property, and the relative path into the property.
     *
     * @param componentPath The path to the component.
     * @param propertyType The type of the property.
     * @param propertyPath The path leading to the target property, including the property itself as well as any properties
     *                     or indexes of child properties.
     */
    public PropertyPath(ComponentPath componentPath, PropertyType propertyType, JsonPath propertyPath) {
        this.componentPath = componentPath;
        this.propertyType = propertyType;
        this.propertyPath = propertyPath;
    }

    /**
     * Returns the component path of the component that owns the property.
     */
    public ComponentPath getComponentPath() {
        return componentPath;
    }

    /**
     * Returns the {@link PropertyType type} of the property.
     */
    public PropertyType getPropertyType() {
        return propertyType;
    }

    /**
     * Returns the path to the value of the property that this {@link PropertyPath} represents.
     */
    public JsonPath getPropertyPath() {
        return propertyPath;
    }

    /**
     * Returns a new {@link PropertyPath} to the same property as this, relative to the component
     * at the given {@link ComponentPath path}.
     *
     * @param relativeTo An absolute component path to make the component path relative to.
     * @return A new path to the same property as this, with a relative component path.
     */
    public PropertyPath makeRelative(ComponentPath relativeTo) {
        // relativeTo and the component path must both be absolute, or relativePathTo throws
        // IllegalArgumentException.
        ComponentPath relativePath = relativeTo.relativePathTo(componentPath);
        return new PropertyPath(relativePath, propertyType, propertyPath);
    }

    @Override
    public String toString() {
        String path = propertyPath.toString();
        // Example: a component "/root/a", type "props" and path "text" print as
        // "/root/a.props.text"; an index path "[0]" prints as "/root/a.props[0]".
        String separator = path.startsWith("[") ? "" : ".";  // index syntax needs no separator
        return componentPath + "." + propertyType + separator + propertyPath;
    }
}
