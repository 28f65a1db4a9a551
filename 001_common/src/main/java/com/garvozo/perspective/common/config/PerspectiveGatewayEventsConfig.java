/*
 * Holds Perspective gateway event settings, which here means a map from form submission handlers
 * to their script text, and converts them to and from JSON. toJson writes the map as an array of
 * objects with name, enabled and script fields. Both fromJson overloads read that shape back, and
 * the byte overload decodes UTF-8 first. The nested record converts between a stored resource and
 * a handler plus script body, wrapping or unwrapping the body in the handleSubmission function.
 */
package com.garvozo.perspective.common.config;

import com.google.gson.JsonParseException;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceAttributeSerializer;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.perspective.common.script.TypeDescriptors;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class PerspectiveGatewayEventsConfig extends ScriptConfig {

    public static final ResourceType RESOURCE_TYPE = new ResourceType(
            "com.garvozo.perspective", "gateway-scripts"
    );

    public static final String FORM_SUBMISSION_HANDLERS = "formSubmissionHandlers";

    /**
     * HashMap iteration order is unspecified, so the order of entries in the array written by
     * toJson can vary between runs.
     */
    protected Map<FormSubmissionHandler, String> formSubmissionHandlerScripts = new HashMap<>(0);

    public JsonObject toJson() {
        JsonObject json = new JsonObject();

        // An empty map leaves the key out entirely, so an empty config serializes to {} and
        // fromJson then keeps its default empty map.
        if (!formSubmissionHandlerScripts.isEmpty()) {
            JsonArray handlers = new JsonArray();
            formSubmissionHandlerScripts.forEach((key, script) -> {
                JsonObject handler = new JsonObject();
                // Only name and enabled are taken from the key; any other handler state is not
                // written here.
                handler.addProperty("name", key.getName());
                handler.addProperty("enabled", key.getEnabled());
                handler.addProperty("script", script);

                handlers.add(handler);
            });
            json.add(FORM_SUBMISSION_HANDLERS, handlers);
        }

        return json;
    }

    public static PerspectiveGatewayEventsConfig fromJson(byte[] bytes) throws JsonParseException {
        // Bytes are always decoded as UTF-8, whatever the caller's platform charset is.
        Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8);
        // The parsed root is read as a JSON object, so input such as a bare array is not accepted
        // here.
        return fromJson(JsonParser.parseReader(reader).getAsJsonObject());
    }

    public static PerspectiveGatewayEventsConfig fromJson(JsonObject json) {
        PerspectiveGatewayEventsConfig conf = new PerspectiveGatewayEventsConfig();

        if (json.has(FORM_SUBMISSION_HANDLERS)) {
            // A new map replaces the default one only when the key is present; otherwise the
            // default empty map stays.
            conf.formSubmissionHandlerScripts = new HashMap<>();

            json.getAsJsonArray(FORM_SUBMISSION_HANDLERS).forEach(h -> {
                JsonObject handler = h.getAsJsonObject();

                FormSubmissionHandler key = new FormSubmissionHandler();
                // The name, enabled and script fields are read without presence checks, so each
                // array element must carry all three.
                key.setName(handler.get("name").getAsString());
                key.setEnabled(handler.get("enabled").getAsBoolean());

                String script = handler.get("script").getAsString();

                // If two array entries produce equal keys, the later entry's script replaces the
                // earlier one.
                conf.formSubmissionHandlerScripts.put(key, script);
            });
        }

        return conf;
    }

    /**
     * Lets a Gson instance that registers this adapter build configs through fromJson; the type
     * and context arguments are ignored.
     */
    public static class GsonAdapter implements JsonDeserializer<PerspectiveGatewayEventsConfig> {

        @Override
        public PerspectiveGatewayEventsConfig deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext
        ) {
            return fromJson(jsonElement.getAsJsonObject());
        }
    }

    public record FormSubmissionHandlerScript(FormSubmissionHandler formSubmissionHandler, String script) {
        public static final ResourceType RESOURCE_TYPE = new ResourceType(
                "com.garvozo.perspective",
                "form-submission-handler"
        );

        public static final String METHOD_NAME = "handleSubmission";

        /**
         * The single data entry under which a resource stores the full generated function source,
         * not just the user's body.
         */
        public static final String RESOURCE_KEY = METHOD_NAME + ".py";

        /**
         * Used by serialize to wrap the body into a complete handleSubmission definition; the
         * description text comes from a localized bundle key.
         */
        public static final ExtensionFunctionDescriptor DESCRIPTOR = new ExtensionFunctionDescriptor.Builder(METHOD_NAME)
                .description(BundleUtil.i18n("perspective.GatewayEvents.FormSubmission.Desc"))
                .documentation("https://links.garvozo.com/")
                .param("session", "The Perspective session attached to this form submission.  Value is null if submission originated offline.", TypeDescriptors.SESSION)
                .param("name", "The name of the submitted form.")
                .param("data", "A dictionary containing form data.", TypeDescriptor.Dictionary)
                .param("files", "A dictionary containing uploaded files.", TypeDescriptor.Dictionary)
                .param("formContext", "A dictionary of additional context relevant to the submission.", TypeDescriptor.Dictionary)
                .param("sessionContext", "A dictionary of session data automatically captured at the moment of submission: timestamp, location, user, device info etc.", TypeDescriptor.Dictionary)
                .param("retry", "A boolean value indicating that this is a resubmission.", TypeDescriptor.Boolean)
                .build();

        private static final ResourceAttributeSerializer<FormSubmissionHandler> FORM_SUBMISSION_HANDLER_SERIALIZER = new FormSubmissionHandler.Serializer();

        public static FormSubmissionHandlerScript ofResource(Resource resource) {

            // Settings come from the resource's attributes, and the name is then always taken from
            // the resource's own name.
            FormSubmissionHandler formSubmissionHandler = FORM_SUBMISSION_HANDLER_SERIALIZER.decodeFromResource(resource);
            formSubmissionHandler.setName(resource.getResourceName());

            // When the resource has no data under RESOURCE_KEY, a lone tab is passed to extraction
            // instead of failing outright.
            String script = ExtensionFunctionDescriptor.extractUserScript(
                    resource.getData(RESOURCE_KEY).map(ImmutableBytes::getBytesAsString).orElse("\t"),
                    METHOD_NAME
            );

            return new FormSubmissionHandlerScript(formSubmissionHandler, script);

        }

        public static Consumer<ResourceBuilder> serialize(FormSubmissionHandler formSubmissionHandler, String script) {
            // The returned consumer first applies the attribute encoding and then stores the
            // wrapped script. Nothing is written until the caller applies it to a builder.
            return FORM_SUBMISSION_HANDLER_SERIALIZER.encodeToResource(formSubmissionHandler).andThen(b -> b.putData(
                    RESOURCE_KEY,
                    ImmutableBytes.ofString(DESCRIPTOR.buildMethod(script))
            ));
        }

    }

}
