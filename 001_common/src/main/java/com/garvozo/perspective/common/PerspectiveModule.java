/*
 * Gathers module-wide constants and factories: a logger factory, three JSON schemas parsed from
 * classpath resources under /schemas, a Gson factory preloaded with type adapters for the config
 * and descriptor classes, and default property objects taken from those schemas. The schemas are
 * parsed once, during static initialization. The default*Props methods read each schema's default
 * value and fall back to a fresh empty object, with a logged warning, when that default is missing
 * or isn't an object. WellKnownIds only holds fixed component id strings.
 */
package com.garvozo.perspective.common;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.script.typing.CompletionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.common.config.DockCornerPriority;
import com.garvozo.perspective.common.config.DockedViewConfig;
import com.garvozo.perspective.common.config.DocksConfig;
import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.common.config.PageConfig;
import com.garvozo.perspective.common.config.PagesConfig;
import com.garvozo.perspective.common.config.PropertyConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.config.styles.AnimationConfig;
import com.garvozo.perspective.common.config.styles.StyleClassConfig;
import com.garvozo.perspective.common.config.styles.StyleVariantConfig;
import com.garvozo.perspective.common.config.tagdrop.TagDropConfig;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class PerspectiveModule {

    public static final String MODULE_ID = "com.garvozo.perspective";

    public static final String LOG_PREFIX = "perspective";
    /**
     * Every logger gets the "Perspective." prefix, so getLogger("PerspectiveModule") yields
     * "Perspective.PerspectiveModule". The prefix is written here and does not come from
     * LOG_PREFIX.
     */
    public static LoggerEx getLogger(String name) {
        return LogUtil.getLogger("Perspective." + name);
    }

    private static final LoggerEx LOG = getLogger("PerspectiveModule");

    // *********************************************************
    // *********************************************************
    // Well-Known Schemas
    // *********************************************************
    // *********************************************************
    public static final JsonSchema SESSION_PROPS_SCHEMA = JsonSchema
        .parse(PerspectiveModule.class.getResourceAsStream("/schemas/session-props.json"));

    /**
     * Like the other two schemas, this one is parsed during class initialization, so an edit to
     * its file under /schemas shows up only once the class is loaded again.
     */
    public static final JsonSchema VIEW_SCHEMA = JsonSchema
        .parse(PerspectiveModule.class.getResourceAsStream("/schemas/view-props-schema.json"));

    public static final JsonSchema META_SCHEMA = JsonSchema
        .parse(PerspectiveModule.class.getResourceAsStream("/schemas/meta-schema.json"));

    @Nonnull
    public static Gson createPerspectiveCompatibleGson() {
        // Passing null makes the factory skip the customization step.
        return createPerspectiveCompatibleGson(null);
    }

    @Nonnull
    public static Gson createPerspectiveCompatibleGson(Consumer<GsonBuilder> customize) {

        // Nulls are written out, so a null field appears as "name": null instead of being dropped,
        // and the output is indented. The JsonObject and JsonElement deserializers return the
        // parsed tree itself, so fields of those types keep raw JSON. The JsonObject one casts, so
        // a non-object value in such a field fails with ClassCastException. Most adapters below
        // match only their exact class, but PermissionsConfig is registered as a hierarchy
        // adapter, so its subclasses use it too.
        GsonBuilder builder = new GsonBuilder()
            .serializeNulls()
            .setPrettyPrinting()
            .registerTypeAdapter(
                JsonObject.class,
                (JsonDeserializer<JsonObject>) (json, typeOfT, context) -> (JsonObject) json)
            .registerTypeAdapter(
                JsonElement.class,
                (JsonDeserializer<JsonElement>) (json, typeOfT, context) -> json)
            // *********************************************************
            // Register Gson (de)serializers for all our POPO classes
            // *********************************************************
            .registerTypeAdapter(ComponentConfig.class, new ComponentConfig.StandardGsonAdapter())
            .registerTypeAdapter(EventConfig.class, new EventConfig.GsonAdapter())
            .registerTypeAdapter(ActionConfig.class, new ActionConfig.StandardGsonAdapter())
            .registerTypeAdapter(PropertyConfigCollection.class, new PropertyConfigCollection.StandardGsonAdapter())
            .registerTypeAdapter(PropertyConfig.class, new PropertyConfig.StandardGsonAdapter())
            .registerTypeAdapter(BindingConfig.class, new BindingConfig.StandardGsonAdapter())
            .registerTypeAdapter(StyleClassConfig.class, new StyleClassConfig.GsonAdapter())
            .registerTypeAdapter(StyleVariantConfig.class, new StyleVariantConfig.GsonAdapter())
            .registerTypeAdapter(AnimationConfig.class, new AnimationConfig.GsonAdapter())
            .registerTypeAdapter(PagesConfig.class, new PagesConfig.GsonAdapter())
            .registerTypeAdapter(PageConfig.class, new PageConfig.GsonAdapter())
            .registerTypeAdapter(DocksConfig.class, new DocksConfig.GsonAdapter())
            .registerTypeAdapter(DockedViewConfig.class, new DockedViewConfig.GsonAdapter())
            .registerTypeAdapter(DockCornerPriority.class, DockCornerPriority.ADAPTER)
            .registerTypeAdapter(
                JsonSchema.class,
                (JsonDeserializer<JsonSchema>)(json, typeOfT, context) -> new JsonSchema(json))
            .registerTypeAdapter(NodeBrowseInfo.class, new NodeBrowseInfo.GsonAdapter())
            .registerTypeAdapter(TagDropConfig.class, new TagDropConfig.GsonAdapter())
            .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter(true))
            .registerTypeHierarchyAdapter(PermissionsConfig.class, new PermissionsConfig.GsonAdapter())
            .registerTypeAdapter(WebAuthUser.class, new WebAuthUser.GsonAdapter())
            .registerTypeAdapter(WebAuthUserContext.class, new WebAuthUserContext.GsonAdapter())
            .registerTypeAdapter(RuntimeProject.class, new RuntimeProject.GsonAdapter())
            .registerTypeAdapter(
                RuntimeProject.EffectiveProjectSnapshot.class,
                new RuntimeProject.EffectiveProjectSnapshot.GsonAdapter())
            .registerTypeAdapter(SystemEventsConfig.class, new SystemEventsConfig.GsonAdapter())
            .registerTypeAdapter(ViewConfig.class, new ViewConfig.StandardGsonAdapter())
            .registerTypeAdapter(TypeDescriptor.class, new TypeDescriptor.Serializer())
            .registerTypeAdapter(CompletionDescriptor.Attribute.class, new CompletionDescriptor.Attribute.Serializer())
            .registerTypeAdapter(CompletionDescriptor.Item.class, new CompletionDescriptor.Item.Serializer())
            .registerTypeAdapter(CompletionDescriptor.Method.class, new CompletionDescriptor.Method.Serializer())
            .registerTypeAdapter(CompletionDescriptor.Parameter.class, new CompletionDescriptor.Parameter.Serializer())
            .registerTypeAdapter(SessionPropsConfig.class, new SessionPropsConfig.StandardGsonAdapter());

        // Runs after every built-in registration, so callers can add settings or adapters before
        // the Gson is built; a null customizer keeps the standard setup.
        if (customize != null) {
            customize.accept(builder);
        }

        // Each call builds a new Gson instance.
        return builder.create();
    }

    /**
     * Returns the meta schema's default when it is a JSON object.
     */
    public static JsonObject defaultMetaProps() {
        JsonElement element = META_SCHEMA.getDefaultValue();
        // The null check covers a schema with no default, and isJsonObject rules out a default
        // that is an array or a primitive.
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        // Logged on every call that falls back, not just once, and each such call returns a
        // separate empty object.
        LOG.warnf("Failed to collect default object from `meta-schema.json`.  Default will be empty object!");
        return new JsonObject();
    }

    /**
     * Uses the same fallback as defaultMetaProps, applied to the view props schema.
     */
    public static JsonObject defaultViewProps() {
        JsonElement element = VIEW_SCHEMA.getDefaultValue();
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }

        LOG.warnf("Failed to collect default object from 'view-props-schema.json'.  Defaults will be empty!");
        return new JsonObject();
    }

    /**
     * Uses the same fallback, applied to the session props schema.
     */
    public static JsonObject defaultSessionProps() {
        JsonElement element = SESSION_PROPS_SCHEMA.getDefaultValue();
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }

        LOG.warnf("Failed to collect default object from `session-props.json`.  Default will be empty object!");
        return new JsonObject();
    }

    // Predefined constants for well-known component Ids
    public static class WellKnownIds {
        public static final String EMBEDDED_VIEW = "ia.display.view";
        public static final String COORDINATE_CONTAINER = "ia.container.coord";
        public static final String COLUMN_CONTAINER = "ia.container.column";
        public static final String BREAKPOINT_CONTAINER = "ia.container.breakpt";
        public static final String FLEX_CONTAINER = "ia.container.flex";
        public static final String FLEX_REPEATER = "ia.display.flex-repeater";
    }

}
