/*
 * Models a form submission handler as a name plus an enabled flag that defaults to true. A handler
 * can be built empty, copied from another handler, or read from a JSON object with "name" and
 * "enabled" keys, and toJson writes those same two keys back out. Equality and hashing depend only
 * on the name, while ordering uses a comparator from TypeUtilities. The nested Serializer moves
 * only the enabled flag to and from a resource attribute, so a decoded handler has no name set.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceAttributeSerializer;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;

import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;

public class FormSubmissionHandler implements Comparable<FormSubmissionHandler> {


    private String name;
    private boolean enabled = true;

    public FormSubmissionHandler() {}

    public FormSubmissionHandler(FormSubmissionHandler copy) {
        this.name = copy.name;
        this.enabled = copy.enabled;
    }

    /**
     * Both keys are read without a presence check, so the object must carry a string name and a
     * boolean enabled.
     */
    public FormSubmissionHandler(JsonObject rawJson) {
        this.name = rawJson.get("name").getAsString();
        this.enabled = rawJson.get("enabled").getAsBoolean();
    }

    @Override
    public int compareTo(@NonNull FormSubmissionHandler o) {
        return TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(
            this.name,
            o.name
        );
    }

    @Override
    public int hashCode() {
        // This matches equals, so two handlers that differ only in their enabled flag are equal
        // and hash alike.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FormSubmissionHandler) {
            return this.name.equals(((FormSubmissionHandler) obj).getName());
        }
        return false;
    }

    @Override
    public String toString() {
        // An enabled handler named "orders" gives "orders " with a trailing space, because the
        // second placeholder becomes an empty string; a disabled one gets the bundle's disabled
        // word in parentheses.
        return String.format("%s %s", name, enabled ? "" : "(" + BundleUtil.get().getString("words.disabled") + ")");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean en) {
        this.enabled = en;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public JsonObject toJson() {
        JsonObject handlerJson = new JsonObject();
        handlerJson.addProperty("name", getName());
        handlerJson.addProperty("enabled", getEnabled());

        return handlerJson;
    }

    public static class Serializer implements ResourceAttributeSerializer<FormSubmissionHandler> {

        private static final String NAME_KEY = "name";
        private static final String ENABLED_KEY = "enabled";



        @Override
        public Consumer<ResourceBuilder> encodeToResource(FormSubmissionHandler formSubmissionHandler) {
            // Only the enabled flag becomes a resource attribute, and decodeFromResource reads
            // back just that key.
            return builder -> {
                builder.putAttribute(ENABLED_KEY, formSubmissionHandler.getEnabled());
            };
        }

        @Override
        public FormSubmissionHandler decodeFromResource(Resource resource) {
            final FormSubmissionHandler formSubmissionHandler = new FormSubmissionHandler();

            applyBooleanAttribute(
                resource,
                ENABLED_KEY,
                formSubmissionHandler::setEnabled
            );

            return formSubmissionHandler;
        }

        private void applyBooleanAttribute(
            Resource resource,
            String key,
            Consumer<Boolean> setter
        ) {
            // If the attribute is absent, the setter never runs, so the handler keeps its default
            // of enabled.
            resource.getAttribute(key)
                    .map(JsonElement::getAsBoolean)
                    .ifPresent(setter);
        }
    }

}
