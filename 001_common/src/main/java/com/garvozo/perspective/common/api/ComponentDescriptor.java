package com.garvozo.perspective.common.api;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonSchema;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;

/**
 * Represents a component on disk.
 */
public interface ComponentDescriptor {

    /**
     * The unique identifier for this component. This is how Perspective refers to and registers the component in the
     * component registry.
     */
    @Nonnull
    String id();

    /**
     * A readable, display name for the component.
     */
    String name();

    /**
     * Whether this component is deprecated and is not exposed on the Perspective component palette.
     */
    boolean deprecated();

    /**
     * The list of paletteEntries in the palette for this component. These entries represent components that will appear
     * in the Perspective Component Palette for this component type when a user has the Perspective Component Designer
     * open, and a non-null entry indicates this component has permission to be rendered on the Perspective Component
     * Palette.
     *
     * Each element in the collection contains the name, description and an optional category for a component that will
     * appear in the component palette. The category will be used to group the component in the sub-palette rendered in
     * the Perspective Component Designer.
     */
    @Nonnull
    Collection<PaletteEntry> paletteEntries();

    /**
     * Category that Component Palette Entries exist in.
     */
    @Nonnull
    String paletteCategory();

    /**
     * The default component name for instance of this ComponentDescriptor.
     */
    @Nonnull
    String defaultMetaName();

    /**
     * The original id of the module that provides this component.
     */
    @Nonnull
    String moduleId();

    /**
     * The default user configurable properties for this ComponentDescriptor.
     */
    JsonObject defaultProperties();

    /**
     * The default child position properties for this ComponentDescriptor.
     */
    Optional<JsonObject> childPositionDefaults();

    /**
     * Browser resources required by this component.
     */
    @Nonnull
    Set<BrowserResource> browserResources();

    /**
     * The schema for this component. Will be {@code null} for a component built from an old style descriptor.
     */
    @Nullable
    JsonSchema schema();

    /**
     * The schema for this component's position properties for when it is a child of a flex container.
     */
    @Nullable
    default JsonSchema childPositionSchema() {
        // Null means the component declares no position properties for flex children.
        return null;
    }

    /**
     * The schema events for this component, if it is not built from an old-style descriptor.
     *
     * @return The collection of events.
     */
    @Nonnull default Collection<ComponentEventDescriptor> events() {
        // An empty default lets callers iterate without a null check.
        return Collections.emptyList();
    }

    /**
     * The new-style scripting functions for this component, if it is not built from an old-style descriptor.
     *
     * @return The collection of script functions.
     */
    @Nonnull default Collection<ExtensionFunctionDescriptor> extensionFunctions() {
        // Empty by default for the same reason as events.
        return Collections.emptyList();
    }

    /**
     * Get initial component 'props' for the newly created component (usually JSON example from the descriptor).
     *
     * @param variantId Id of the component variant.
     * @return The properties for this component.
     */
    @Nullable default JsonObject getInitialProps(String variantId) {
        // The first entry whose variant id equals the argument wins, compared with Objects.equals,
        // so a null id matches only an entry with a null id. Returns null when nothing matches or
        // when the matching entry has no initial props.
        return paletteEntries().stream()
                .filter(p -> Objects.equals(p.getVariantId(), variantId))
                .findFirst()
                .map(PaletteEntry::getInitialProps)
                .orElse(null);
    }

    /**
     * The initial properties for this component in a flex container, if there is an example to be used.
     *
     * @return the example position properties for a Component, if any.
     */
    Optional<JsonObject> getExampleChildPositionDefaults();

    /**
     * Get default icon to be used to present this component anywhere in UI.
     *
     * @return {@link Optional} containing icon designed for this component, or {@link Optional#empty()}
     *         when default icon should be used.
     */
    @Nonnull
    Optional<Icon> getIcon();
}
