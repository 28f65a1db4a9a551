/*
 * Describes a Perspective component and offers two ways to create that description. One is the
 * nested ComponentBuilder, filled setter by setter. The other is fromJson, which turns a component
 * definition JSON into a pre-filled builder that the caller finishes with build. fromJson checks
 * for id and name, takes default props from a schema or a plain props object, and turns the
 * palette section into palette entries, either the old single entry or a list of variants, or into
 * a deprecated flag. It then adds resources with a fallback version hash, plus the child position
 * schema, events and extension functions, parsing through one shared Gson. Stored JSON defaults
 * are handed out as deep copies.
 */
package com.garvozo.perspective.common.api;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.jsonschema.JsonSchemaBuilder;
import com.garvozo.perspective.common.PerspectiveModule;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;

import static com.garvozo.ignition.common.JsonUtilities.readArray;
import static com.garvozo.ignition.common.JsonUtilities.readBoolean;
import static com.garvozo.ignition.common.JsonUtilities.readObject;
import static com.garvozo.ignition.common.JsonUtilities.readString;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.remove;

public class ComponentDescriptorImpl implements ComponentDescriptor {

    private final String id;
    private final String name;
    private final String moduleId;
    private final String defaultMetaName;
    private final boolean deprecated;

    private final String paletteCategory;

    /**
     * This is null when the builder never received a schema or a props object. defaultProperties
     * covers that case by returning a new empty object.
     */
    private final JsonObject defaultProps;
    private final JsonObject childPositionDefaults;
    private final JsonSchema schema;
    private final JsonSchema childPositionSchema;
    /**
     * Example values taken from the child position schema, kept apart from childPositionDefaults.
     * They can be null even when a child position schema is present.
     */
    private final JsonObject exampleChildPositionDefaults;
    private final Set<BrowserResource> browserResources;
    private final Collection<ComponentEventDescriptor> events;
    private final Collection<ExtensionFunctionDescriptor> extensionFunctions;
    private final Icon icon;

    /**
     * The builder's own list, received without a copy. It is in insertion order, and the builder
     * keeps its variant ids unique.
     */
    private final Collection<PaletteEntry> paletteEntries;

    /**
     * Shared by every fromJson call to parse the resource set, event descriptors and extension
     * function descriptors.
     */
    private static final Gson GSON = PerspectiveModule.createPerspectiveCompatibleGson();

    private ComponentDescriptorImpl(
        String id,
        String name,
        String moduleId,
        String defaultMetaName,
        boolean deprecated,
        JsonObject defaultProps,
        JsonObject childPositionDefaults,
        JsonSchema schema,
        JsonSchema childPositionSchema,
        JsonObject exampleChildPositionDefaults,
        String paletteCategory,
        Collection<PaletteEntry> paletteEntries,
        Set<BrowserResource> browserResources,
        Collection<ComponentEventDescriptor> events,
        Collection<ExtensionFunctionDescriptor> extensionFunctions,
        Icon icon
    ) {
        this.id = id;
        this.name = name;
        this.moduleId = moduleId;
        this.defaultMetaName = defaultMetaName;
        this.deprecated = deprecated;
        this.paletteCategory = paletteCategory;
        this.defaultProps = defaultProps;
        this.childPositionDefaults = childPositionDefaults;
        this.schema = schema;
        this.childPositionSchema = childPositionSchema;
        this.exampleChildPositionDefaults = exampleChildPositionDefaults;
        this.browserResources = browserResources;
        this.paletteEntries = paletteEntries;
        this.events = events;
        this.extensionFunctions = extensionFunctions;
        this.icon = icon;
    }

    @Nonnull
    @Override
    public String moduleId() {
        return moduleId;
    }

    @Nonnull
    @Override
    public String defaultMetaName() {
        return defaultMetaName;
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public boolean deprecated() {
        return deprecated;
    }

    @Override
    @NotNull
    public String paletteCategory() {
        return this.paletteCategory;
    }

    @Override
    @NotNull
    public Collection<PaletteEntry> paletteEntries() {
        return paletteEntries;
    }

    @Nonnull
    @Override
    public JsonObject defaultProperties() {

        // Each call gets its own deep copy, so a caller that edits the result, for example to seed
        // a new component instance, never changes the stored defaults.
        return defaultProps == null ? new JsonObject() : defaultProps.deepCopy();
    }

    @Override
    public Optional<JsonObject> childPositionDefaults() {
        // Empty when no child position schema with an object default was set. Otherwise each call
        // gets a fresh deep copy.
        return Optional.ofNullable(childPositionDefaults).map(JsonObject::deepCopy);
    }

    @Nonnull
    @Override
    public Set<BrowserResource> browserResources() {
        // Returned as stored, without copying, unlike the JSON defaults above.
        return browserResources;
    }

    @Override
    public JsonSchema schema() {
        return this.schema;
    }

    @Override
    @Nullable
    public JsonSchema childPositionSchema() {
        return childPositionSchema;
    }

    @Nonnull
    @Override
    public String id() {
        return id;
    }

    @Nonnull
    @Override
    public Collection<ComponentEventDescriptor> events() {
        return events;
    }

    @Nonnull
    @Override
    public Collection<ExtensionFunctionDescriptor> extensionFunctions() {
        return extensionFunctions;
    }

    @Override
    public Optional<JsonObject> getExampleChildPositionDefaults() {
        return Optional.ofNullable(exampleChildPositionDefaults).map(JsonObject::deepCopy);
    }

    @Override
    public Optional<Icon> getIcon() {
        return Optional.ofNullable(icon);
    }

    @Override
    public String toString() {
        // Only identity, defaults and resources are printed. "[]" stands in when the resource set
        // is null, which can happen because setResources stores whatever it is given.
        return new ToStringBuilder(this)
            .append("id", id)
            .append("moduleId", moduleId)
            .append("defaultProps", defaultProps)
            .append("browserResources", (browserResources != null) ? browserResources.toString() : "[]")
            .toString();
    }

    /**
     * Mutable builder whose fields start as empty collections, an empty module id and deprecated
     * false. This lets build run after only some setters have been called. build checks nothing,
     * so id, name, defaultMetaName and paletteCategory stay null unless set.
     */
    public static final class ComponentBuilder {

        private String id;
        private String name;
        private String defaultMetaName;
        private boolean deprecated = false;
        private String moduleId = "";
        private String paletteCategory;
        private JsonObject defaultProps;
        private JsonObject childPositionDefaults;
        private JsonObject exampleChildPositionDefaults;
        private JsonSchema schema;
        private JsonSchema childPositionSchema;
        private Set<BrowserResource> browserResources = Collections.emptySet();
        private Collection<ComponentEventDescriptor> events = Collections.emptyList();
        private Collection<ExtensionFunctionDescriptor> extensionFunctions = Collections.emptyList();
        private Icon icon;

        /**
         * The descriptor receives this same list rather than a copy, so entries added after build
         * also show up in the built descriptor.
         */
        private final List<PaletteEntry> paletteEntries = new ArrayList<>();

        private ComponentBuilder() {}

        public static ComponentBuilder newBuilder() {
            return new ComponentBuilder();
        }

        public ComponentBuilder addPaletteEntry(String variantId,
                                                String label,
                                                String tooltip,
                                                BufferedImage thumbnail,
                                                JsonObject props) {
            // A linear scan for a variant id already used. Because it compares with
            // Objects.equals, two null ids also count as a repeat. The message reads this.id, so
            // calling setId first gives a useful message, as fromJson does.
            if (paletteEntries.stream().anyMatch(p -> Objects.equals(variantId, p.getVariantId()))) {
                throw new IllegalArgumentException(String.format(
                        "Component %s used variant id %s twice.",
                        this.id,
                        variantId));
            }

            paletteEntries.add(new PaletteEntryImpl(
                    variantId,
                    label,
                    tooltip,
                    thumbnail,
                    props));

            return this;
        }

        public ComponentBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public ComponentBuilder setDeprecated(boolean deprecated) {
            this.deprecated = deprecated;
            return this;
        }

        public ComponentBuilder setModuleId(String moduleId) {
            this.moduleId = moduleId;
            return this;
        }

        public ComponentBuilder setDefaultMetaName(String defaultMetaName) {
            this.defaultMetaName = defaultMetaName;
            return this;
        }

        public ComponentBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ComponentBuilder setPaletteCategory(String paletteCategory) {
            this.paletteCategory = paletteCategory;
            return this;
        }

        public ComponentBuilder setDefaultProps(JsonObject props) {
            this.defaultProps = props;
            return this;
        }

        /**
         * The schema's default value replaces any defaultProps set earlier, and a later
         * setDefaultProps would replace it in turn. The schema field is assigned before the check,
         * so a schema whose default is missing or not an object is still stored when the exception
         * is thrown.
         */
        public ComponentBuilder setSchema(JsonSchema schema) {
            this.schema = schema;
            JsonElement value = schema.getDefaultValue();
            if (value != null && value.isJsonObject()) {
                this.defaultProps = value.getAsJsonObject();
            } else {
                throw new IllegalArgumentException(
                    "Schema must be an object and be able to derive a default property set"
                );
            }

            return this;
        }

        /**
         * A null argument leaves the current list, initially empty, in place, so null never
         * reaches the descriptor through this setter.
         */
        public ComponentBuilder setEvents(Collection<ComponentEventDescriptor> events) {
            if (events != null) {
                this.events = events;
            }
            return this;
        }

        /**
         * Same null handling as setEvents: null keeps the existing collection.
         */
        public ComponentBuilder setExtensionFunctions(Collection<ExtensionFunctionDescriptor> extensionFunctions) {
            if (extensionFunctions != null) {
                this.extensionFunctions = extensionFunctions;
            }
            return this;
        }

        /**
         * Works like setSchema, but fills childPositionDefaults. The example defaults, from
         * getDefaultValue(true), are optional; if they are missing or not an object, the previous
         * value, usually null, stays.
         */
        public ComponentBuilder setChildPositionSchema(JsonSchema schema) {
            this.childPositionSchema = schema;

            JsonElement value = schema.getDefaultValue();

            if (value != null && value.isJsonObject()) {
                this.childPositionDefaults = value.getAsJsonObject();

                // It's also possible we have a set of example defaults for the dialog
                JsonElement exampleChildPositionDefaults = schema.getDefaultValue(true);

                if (exampleChildPositionDefaults != null && exampleChildPositionDefaults.isJsonObject()) {
                    this.exampleChildPositionDefaults = exampleChildPositionDefaults.getAsJsonObject();
                }

            } else {
                throw new IllegalArgumentException(
                    "Child position schema must be an object and be able to derive a default property set"
                );
            }

            return this;
        }

        public ComponentBuilder setIcon(Icon icon) {
            this.icon = icon;

            return this;
        }

        /**
         * Unlike setEvents, null is stored as given.
         */
        public ComponentBuilder setResources(Set<BrowserResource> resourceDependencies) {
            this.browserResources = resourceDependencies;
            return this;
        }

        public ComponentDescriptor build() {
            return new ComponentDescriptorImpl(id, name, moduleId, defaultMetaName,
                    deprecated, defaultProps, childPositionDefaults,
                    schema, childPositionSchema, exampleChildPositionDefaults, paletteCategory,
                    paletteEntries, browserResources, events, extensionFunctions, icon
            );
        }
    }

    /**
     * Both fetchers return null here, so no icon is set and every palette entry gets a null
     * thumbnail.
     */
    public static ComponentBuilder fromJson(@Nonnull JsonObject json,
                                            @Nonnull String moduleId,
                                            @Nullable String versionHash) {
        return fromJson(json, moduleId, s -> null, (s1, s2) -> null, versionHash);
    }

    public static ComponentBuilder fromJson(@Nonnull JsonObject json,
                                            @Nonnull String moduleId,
                                            @Nonnull Function<String, Icon> iconFetcher,
                                            @Nonnull BiFunction<String, String, BufferedImage> thumbnailFetcher,
                                            @Nullable String versionHash) {
        // id is required. When it is missing, the exception message carries the whole JSON so the
        // faulty definition can be found.
        String id = readString(json, "id", null);
        if (null == id) {
            throw new JsonParseException(
                String.format("Required 'id' property not found in json defined ComponentDescriptor with contents %s",
                    json)
            );
        }
        // name falls back to whatever readString returns for the key "palette.name". It throws
        // only when both lookups give null.
        String name = readString(json, "name", readString(json, "palette.name", null));
        if (null == name) {
            throw new JsonParseException(
                String.format("Required 'name' property not found in json defined ComponentDescriptor with contents %s",
                    json)
            );
        }

        ComponentBuilder builder = ComponentBuilder.newBuilder()
            .setId(id)
            .setModuleId(moduleId)
            .setName(name);

        // setIcon is only called when the fetcher returns an icon, so the builder's icon stays
        // null otherwise.
        Optional.ofNullable(iconFetcher.apply(id))
            .ifPresent(builder::setIcon);

        // A "schema" object is turned into a JsonSchema. Without one, schema is null and the props
        // branch below is used.
        JsonSchema schema = readObject(json, "schema")
            .map(obj -> new JsonSchemaBuilder().withNode(obj).build())
            .orElse(null);

        // A schema takes precedence over "props", and the default props then come from the
        // schema's default value. When neither is present, parsing stops with
        // IllegalArgumentException rather than JsonParseException.
        if (schema != null) {
            builder.setSchema(schema);
        } else if (json.has("props")) {
            builder.setDefaultProps(json.get("props").getAsJsonObject());
        } else {
            throw new IllegalArgumentException("Component has no property schema or defaults.");
        }

        // The default meta name is the component name with spaces removed, for example "Sample
        // Button" becomes "SampleButton", unless defaultMetaName is given.
        builder.setDefaultMetaName(readString(json, "defaultMetaName", remove(name, ' ')));

        // A missing palette is treated as an empty object. That gives category "unknown" and skips
        // the old-style branch, so only the deprecated flag or a variants array can apply.
        JsonObject palette = readObject(json, "palette").orElse(new JsonObject());
        builder.setPaletteCategory(readString(palette, "category", "unknown"));

        // A "name" inside palette selects the old single-entry form. There, showOnPalette false
        // marks the component deprecated and adds no entry.
        if (palette.has("name")) {
            // Old style single entry for the palette.
            // But it still may be flagged as deprecated or hidden. Honor that if present. Otherwise,
            // it's considered visible.
            if (readBoolean(json, "showOnPalette", true)) {
                // The single entry uses the empty variant id, a label falling back to the
                // component name, and a thumbnail fetched with "" as the variant.
                String variantLabel = readString(palette, "name", name);
                String variantDescription = readString(palette, "description", null);

                JsonObject exampleProps = null;

                if (schema != null) {
                    // Initial props for the entry are the schema's defaults including examples
                    // (getDefaultValue(true)). Without a schema, or when that default is not an
                    // object, they are null.
                    JsonElement element = schema.getDefaultValue(true);
                    if (element != null && element.isJsonObject()) {
                        exampleProps = element.getAsJsonObject();
                    }
                }

                BufferedImage icon = thumbnailFetcher.apply(id, "");

                builder.addPaletteEntry(
                        "", variantLabel, variantDescription,
                        icon,
                        exampleProps);
            } else {
                // No palette entry is added on this path, so getInitialProps returns null for
                // every variant.
                builder.setDeprecated(true);
            }
        } else if (readBoolean(json, "deprecated", false)) {
            // We have the new-style definition of palette entries now - either a single "variant" (default)
            // entry or multiple entries. For compatibility with older components, we allow using the new syntax
            // to just say a component is deprecated.
            builder.setDeprecated(true);
        } else {
            // However, we are supposed to have this collection.
            readArray(palette, "variants").ifPresent(array -> {

                // A missing variants array adds no entries and does not mark the component
                // deprecated. Each variant's id defaults to "", so two variants without an id
                // collide and addPaletteEntry throws.
                array.forEach(variant -> {
                    String variantId = readString(variant, "id", "");
                    String variantLabel = readString(variant, "label", name);
                    String variantDescription = readString(variant, "tooltip", null);
                    BufferedImage icon = thumbnailFetcher.apply(id, variantId);

                    JsonObject exampleProps = null;

                    if (schema != null) {
                        // The same schema default is recomputed for every variant.
                        JsonElement element = schema.getDefaultValue(true);
                        if (element != null && element.isJsonObject()) {
                            exampleProps = element.getAsJsonObject();
                        }
                    }

                    // Each variant's own props are combined with the schema example props through
                    // JsonUtilities.merge, and either one may be null.
                    JsonObject props = readObject(variant, "props").orElse(null);
                    builder.addPaletteEntry(
                            variantId, variantLabel,
                            variantDescription,
                            icon,
                            JsonUtilities.merge(exampleProps, props));
                });
            });
        }

        if (json.has("resources")) {
            // The version hash only fills resources that have none of their own. For example, with
            // versionHash "abc", a resource with an empty hash becomes "abc" while one with "def"
            // keeps "def". That hash then becomes part of the file name built by
            // BrowserResource.buildResourceUri, such as sampleComponent.abc.js.
            Set<BrowserResource> resources = GSON.fromJson(json.get("resources"), ComponentRegistry.SET_TYPE);
            if (isNotEmpty(versionHash)) {
                resources.forEach(r -> {
                    if (isEmpty(r.versionHash)) {
                        r.versionHash = versionHash;
                    }
                });
            }

            builder.setResources(resources);
        }

        if (json.has("childPositionSchema")) {
            // childPositionSchema must be a JSON object, and setChildPositionSchema throws when
            // the schema cannot supply an object default.
            builder.setChildPositionSchema(new JsonSchemaBuilder()
                    .withNode(json.get("childPositionSchema").getAsJsonObject())
                    .build());
        }

        if (json.has("events")) {
            // Each array element is parsed on its own into a ComponentEventDescriptor, in array
            // order.
            JsonArray eventArray = json.getAsJsonArray("events");
            List<ComponentEventDescriptor> events = StreamSupport.stream(eventArray.spliterator(), false)
                .map(element -> GSON.fromJson(element, ComponentEventDescriptor.class))
                .collect(Collectors.toList());
            builder.setEvents(events);
        }
        if (json.has("extensionFunctions")) {
            // Extension functions are parsed the same way as events, one descriptor per array
            // element.
            JsonArray extFnArray = json.getAsJsonArray("extensionFunctions");
            List<ExtensionFunctionDescriptor> extFns = StreamSupport
                    .stream(extFnArray.spliterator(), false)
                    .map(element -> GSON.fromJson(element, ExtensionFunctionDescriptor.class))
                    .collect(Collectors.toList());
            builder.setExtensionFunctions(extFns);
        }

        // A builder is returned instead of a descriptor, so callers can still change fields before
        // calling build.
        return builder;
    }
}
