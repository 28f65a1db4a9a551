/*
 * Loads and stores session-level property configuration: the props and custom JSON objects, plus a
 * property-config collection that marks fixed paths as system or private. A ProjectResource, or a
 * collection Resource copied into one, is read as UTF-8 JSON through a Gson instance. The result
 * falls back to an empty default config when the resource is null, has no bytes, or fails to
 * parse. Configs built by the constructor or by the deserializer get the same system and private
 * markings, so those markings are present after every load whatever the stored JSON contains. The
 * runtime adapter differs from the standard one only in filtering private values out of the
 * serialized props and custom objects.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyType;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings({"unused", "FieldMayBeFinal", "ConstantConditions"})
public class SessionPropsConfig {

    private static final LoggerEx LOG = PerspectiveModule.getLogger("SessionPropsConfig");

    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "session-props");
    // Preferred data key; a resource without it is read through its unnamed data instead.
    public static final String FILENAME = "props.json";

    // Uses the module's Perspective-compatible Gson, so any adapters registered there apply to
    // parsing; a null resource yields the default config.
    public static SessionPropsConfig fromProjectResource(@Nullable ProjectResource resource) {
        return fromProjectResource(resource, PerspectiveModule.createPerspectiveCompatibleGson());
    }

    /**
     * The same for a resource of a resource collection (as the designer sends it), read through a
     * project resource copy.
     */
    public static SessionPropsConfig fromProjectResource(@Nullable Resource resource) {
        // A null collection resource takes the null-ProjectResource path, which logs and returns a
        // default config.
        if (resource == null) {
            return fromProjectResource((ProjectResource) null);
        }
        // The copy keeps the original resource path, and the resource's own builder copies its
        // content into it, so the ProjectResource overload can read the same data keys.
        ProjectResource.Builder builder = ProjectResource.newBuilder().setResourcePath(resource.getResourcePath());
        resource.toBuilder().copyTo(builder);
        return fromProjectResource(builder.build());
    }

    public static SessionPropsConfig fromProjectResource(@Nullable ProjectResource resource, @Nonnull Gson gson) {
        if (resource == null) {
            LOG.debugf("ProjectResource is null");
            return new SessionPropsConfig();
        }

        byte[] jsonBytes;

        // A props.json entry wins; otherwise getData() with no key is used, which may return null
        // and end in the default config below.
        if (resource.getDataKeys().contains(FILENAME)) {
            jsonBytes = resource.getData(FILENAME);
        } else {
            jsonBytes = resource.getData();
        }

        if (jsonBytes == null) {
            LOG.warnf("Resource bytes are null");
            return new SessionPropsConfig();
        }

        // Any exception while decoding or parsing, including malformed JSON, is logged with the
        // resource name and replaced by a default config instead of being thrown.
        try (InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(jsonBytes), StandardCharsets.UTF_8)) {
            SessionPropsConfig config = gson.fromJson(reader, SessionPropsConfig.class);
            return config;
        } catch (Exception e) {
            LOG.warnf("Unable to parse SessionPropsConfig '%s'", resource.getResourceName(), e);
            return new SessionPropsConfig();
        }
    }

    @Nullable
    public JsonObject props = new JsonObject();

    @Nullable
    public JsonObject custom = new JsonObject();

    @Nullable
    public PropertyConfigCollection propConfig = createInitialPropConfig();

    /**
     * Returns the value of props.theme or "light" if not present.
     */
    public String getDefaultTheme() {
        return JsonUtilities.readString(props, "theme", "light");
    }

    @Nonnull
    private static PropertyConfigCollection createInitialPropConfig() {
        PropertyConfigCollection propConfig = new PropertyConfigCollection();

        installSystemRestrictions(propConfig);
        installPrivateRestrictions(propConfig);

        return propConfig;
    }

    private static void installPrivateRestrictions(PropertyConfigCollection propConfig) {
        // props.auth is the one path marked private; RuntimeGsonAdapter passes propConfig to
        // hidePrivateProps when it writes props and custom.
        propConfig.setPrivate("props.auth");
    }

    private static void installSystemRestrictions(PropertyConfigCollection propConfig) {
        // drop any existing config on props.device itself; its children are marked as system below
        propConfig.removeConfig(PropertyKey.fromString("props.device"));

        // These top-level session values and the device and geolocation children below are marked
        // as system properties.
        propConfig.setSystem("props.id");
        propConfig.setSystem("props.host");
        propConfig.setSystem("props.gateway");
        propConfig.setSystem("props.lastActivity");

        propConfig.setSystem("props.device.type");
        propConfig.setSystem("props.device.identifier");
        propConfig.setSystem("props.device.timezone");
        propConfig.setSystem("props.device.userAgent");
        propConfig.setSystem("props.device.accelerometer");
        propConfig.setSystem("props.geolocation.permissionGranted");
        propConfig.setSystem("props.geolocation.data");
    }

    // Writes and reads the three sections custom, props and propConfig; subclasses change only how
    // the property objects are written.
    public static class StandardGsonAdapter implements JsonSerializer<SessionPropsConfig>, JsonDeserializer<SessionPropsConfig> {

        @Override
        public JsonElement serialize(SessionPropsConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.add("custom", context.serialize(serializeProperties(src, PropertyType.custom, src.custom)));
            object.add("props", context.serialize(serializeProperties(src, PropertyType.props, src.props)));
            object.add("propConfig", context.serialize(src.propConfig));

            // A deterministic copy is returned so the written key order is stable between saves of
            // the same config.
            return JsonUtilities.createDeterministicCopy(object);
        }

        protected JsonObject serializeProperties(SessionPropsConfig sessionProps, PropertyType scope, JsonObject props) {
            // Hook for subclasses; the standard adapter writes the property object unchanged.
            return props;
        }

        @Override
        public SessionPropsConfig deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            SessionPropsConfig config = new SessionPropsConfig();
            // Missing sections are read as empty objects, so a document without propConfig still
            // yields a collection that the restrictions below can be applied to.
            config.custom = context.deserialize(JsonUtilities.readObject(json, "custom").orElse(new JsonObject()), JsonObject.class);
            config.props = context.deserialize(JsonUtilities.readObject(json, "props").orElse(new JsonObject()), JsonObject.class);
            config.propConfig = context.deserialize(JsonUtilities.readObject(json, "propConfig").orElse(new JsonObject()), PropertyConfigCollection.class);

            // Applied after reading, so the fixed system and private markings are set on whatever
            // propConfig the document held.
            installSystemRestrictions(config.propConfig);
            installPrivateRestrictions(config.propConfig);

            return config;
        }
    }

    public static class RuntimeGsonAdapter extends StandardGsonAdapter {
        @Override
        protected JsonObject serializeProperties(SessionPropsConfig sessionProps, PropertyType scope, JsonObject props) {
            // Hides private values of the given scope (props or custom) using this session's
            // propConfig, which always includes the props.auth marking.
            return ComponentConfig.RuntimeGsonAdapter.hidePrivateProps(sessionProps.propConfig, scope, props);
        }
    }


}
