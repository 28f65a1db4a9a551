/*
 * Holds a view's stored definition: its root component, the props, custom and params objects,
 * per-property configuration, events and permissions. fromProjectResource picks which data entry
 * to read and hands the UTF-8 JSON to the given Gson. The adapters here only write: they leave out
 * null sections and empty events or propConfig, and the runtime variant hides private values in
 * the three property objects. getParamDefinitions derives the view's top-level parameters and
 * their directions from propConfig.
 */
package com.garvozo.perspective.common.config;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.perspective.common.api.PropertyType;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings({"FieldMayBeFinal", "ConstantConditions", "unused"})
public class ViewConfig {

    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "views");
    public static final String RESOURCE_FILENAME = "view.json";

    // Root of the component tree; the serializer writes it even when null.
    public ComponentConfig root;

    public JsonObject props = new JsonObject();

    public JsonObject custom = new JsonObject();

    public JsonObject params = new JsonObject();

    // May stay null; getParamDefinitions and the serializer both check for that.
    public PropertyConfigCollection propConfig;

    public EventConfig events;

    public PermissionsConfig permissions;

    public ViewConfig() {
    }

    public ViewConfig(ComponentConfig root) {
        this.root = root;
    }

    public static ViewConfig fromProjectResource(ProjectResource resource, Gson gson) {
        ImmutableSet<String> files = resource.getDataKeys();
        final byte[] jsonBytes;

        // When a data.bin entry exists the unnamed data is read; otherwise view.json is read; with
        // neither, an empty ViewConfig is returned without parsing.
        if (files.contains("data.bin")) {
            jsonBytes = resource.getData();
        } else if (files.contains(RESOURCE_FILENAME)) {
            jsonBytes = resource.getData(RESOURCE_FILENAME);
        } else {
            return new ViewConfig();
        }

        assert jsonBytes != null;
        // Parse errors from Gson are not caught here and reach the caller.
        return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(jsonBytes), StandardCharsets.UTF_8), ViewConfig.class);
    }


    public Stream<Pair<String, ParamType>> getParamDefinitions() {
        if (propConfig != null) {
            // Keeps params-scope entries whose path has no dot and that set a direction; for
            // example a params-scope "foo" with a direction becomes ("foo", direction), while
            // "foo.bar" is skipped as nested.
            return propConfig.stream()
                    .filter(entry -> entry.getKey().scope == PropertyType.params)
                    .filter(entry -> !entry.getKey().path.contains("."))
                    .filter(entry -> entry.getValue().paramDirection != null)
                    .map(entry -> Pair.of(entry.getKey().path, entry.getValue().paramDirection));
        } else {
            return Stream.empty();
        }
    }

    @Override
    public String toString() {
        // Only root, custom and params appear; props, propConfig, events and permissions are left
        // out of the text.
        final StringBuilder sb = new StringBuilder("ViewConfig{");
        sb.append("root=").append(root);
        sb.append(", custom=").append(custom);
        sb.append(", params=").append(params);
        sb.append('}');
        return sb.toString();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ViewConfig that = (ViewConfig) o;

        // Compares all seven fields; hashCode hashes the same seven, so equal configs hash alike.
        return new EqualsBuilder()
                                 .append(root, that.root)
                                 .append(props, that.props)
                                 .append(custom, that.custom)
                                 .append(params, that.params)
                                 .append(propConfig, that.propConfig)
                                 .append(events, that.events)
                                 .append(permissions, that.permissions)
                                 .isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(root, props, custom, params, propConfig, events, permissions);
    }

    /**
     * @return the permissions config for this view, if one exists.
     */
    @Nonnull
    public Optional<PermissionsConfig> getPermissions() {
        return Optional.ofNullable(permissions);
    }

    ///////////////////////
    // GSON Adapters //
    ///////////////////////

    public static class StandardGsonAdapter implements JsonSerializer<ViewConfig> {

        @Override
        public JsonElement serialize(ViewConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();

            // context.serialize turns a null root into JSON null, so "root" is always present in
            // the output.
            object.add("root", context.serialize(src.root));
            if (src.props != null) {
                // Property objects are added directly rather than through the context, after the
                // scope-specific hook.
                object.add("props", serializeProperties(src, PropertyType.props, src.props));
            }
            if (src.custom != null) {
                object.add("custom", serializeProperties(src, PropertyType.custom, src.custom));
            }
            if (src.params != null) {
                object.add("params", serializeProperties(src, PropertyType.params, src.params));
            }
            // Events are written only when at least one event group exists, and propConfig only
            // when it holds configs, so an empty collection and a null one produce the same
            // output.
            if (src.events != null && !src.events.eventGroups.isEmpty()) {
                object.add("events", context.serialize(src.events));
            }
            if (src.permissions != null) {
                object.add("permissions", context.serialize(src.permissions));
            }
            if (src.propConfig != null && !src.propConfig.configs.isEmpty()) {
                object.add("propConfig", context.serialize(src.propConfig));
            }

            // A deterministic copy keeps the written key order stable.
            return JsonUtilities.createDeterministicCopy(object);
        }

        protected JsonObject serializeProperties(ViewConfig view, PropertyType scope, JsonObject props) {
            // Hook for subclasses; the standard adapter writes each property object unchanged.
            return props;
        }

    }

    public static class RuntimeGsonAdapter extends StandardGsonAdapter {

        @Override
        protected JsonObject serializeProperties(ViewConfig view, PropertyType scope, JsonObject props) {
            // Hides private values of the given scope using the view's own propConfig.
            return ComponentConfig.RuntimeGsonAdapter.hidePrivateProps(view.propConfig, scope, props);
        }

    }

}
