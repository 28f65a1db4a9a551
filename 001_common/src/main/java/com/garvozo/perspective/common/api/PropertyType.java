package com.garvozo.perspective.common.api;

import java.util.EnumSet;

/**
 * A scope enumeration for identifying the type of property referenced.
 *
 * One or more of these may be used in the grammar of a property reference, and it defines
 * the place to look for a property within a component, or within the broader application.
 */
public enum PropertyType {
    /**
     * The regular properties of a component.
     */
    props,
    /**
     * The position of the component in its parent.
     */
    position,
    /**
     * Custom properties.
     */
    custom,
    /**
     * Meta properties of a component.
     */
    meta,
    /**
     * View parameters.
     */
    params;

    /**
     * These sets list which scopes each kind of owner supports. Only views include params, and
     * only components include position and meta.
     */
    public static final EnumSet<PropertyType> COMPONENT_SCOPES = EnumSet.of(props, position, meta, custom);
    public static final EnumSet<PropertyType> VIEW_SCOPES = EnumSet.of(props, custom, params);
    public static final EnumSet<PropertyType> SESSION_SCOPES = EnumSet.of(props, custom);
    public static final EnumSet<PropertyType> PAGE_SCOPES = EnumSet.of(props);
    public static final EnumSet<PropertyType> EMPTY = EnumSet.noneOf(PropertyType.class);
}
