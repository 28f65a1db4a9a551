/*
 * Holds the outcome of a form submission, keyed by a UUID, with a success flag, an optional title
 * and message, and JSON objects for field errors and custom data. Instances come only from the
 * nested builder, which can start empty or be seeded from a JSON object; the id must still be set
 * on the builder, since no JSON key fills it. Build turns a missing success into false and missing
 * JSON objects into empty objects, so those two Optional getters are never empty on a built
 * instance. toJsonTree serializes the whole instance with one shared Gson.
 */
package com.garvozo.perspective.gateway.messages.json;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.PerspectiveModule;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FormSubmissionResponse {

    public static final String PROTOCOL = "form-submission-response";
    /**
     * Created once when the class loads and reused by every toJsonTree call.
     */
    private static final Gson GSON = PerspectiveModule.createPerspectiveCompatibleGson();

    @Nonnull
    private final UUID id;
 
    private final boolean success;
    @Nullable
    private final String title;
    @Nullable
    private final String message;
    @Nullable
    private final JsonObject fieldErrors;
    @Nullable
    private final JsonObject custom;

    private FormSubmissionResponse(
            @Nonnull UUID id,
            boolean success,
            @Nullable String title,
            @Nullable String message,
            @Nullable JsonObject fieldErrors,
            @Nullable JsonObject custom
    ) {
        this.id = id;
        this.success = success;
        this.title = title;
        this.message = message;
        this.fieldErrors = fieldErrors;
        this.custom = custom;
    }

    public UUID getId() {
        return id;
    }

    public boolean isSuccess() {
        return success;
    }

    public Optional<String> getTitle() {
        return Optional.ofNullable(title);
    }

    public Optional<String> getMessage() {
        return Optional.ofNullable(message);
    }

    public Optional<JsonObject> getFieldErrors() {
        return Optional.ofNullable(fieldErrors);
    }

    public Optional<JsonObject> getCustom() {
        return Optional.ofNullable(custom);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(JsonObject formSubmissionResponse) {
        Objects.requireNonNull(formSubmissionResponse, "formSubmissionResponse must not be null");
        // Each key is optional and an absent key leaves that builder field null; a present
        // "fieldErrors" or "custom" value that is not a JSON object makes getAsJsonObject throw
        // instead of being skipped.
        Boolean success = formSubmissionResponse.has("success") ? formSubmissionResponse.get("success").getAsBoolean() : null;
        String title = formSubmissionResponse.has("title") ? formSubmissionResponse.get("title").getAsString() : null;
        String message = formSubmissionResponse.has("message") ? formSubmissionResponse.get("message").getAsString() : null;
        JsonObject fieldErrors = formSubmissionResponse.has("fieldErrors") ? formSubmissionResponse.get("fieldErrors").getAsJsonObject() : null;
        JsonObject custom = formSubmissionResponse.has("custom") ? formSubmissionResponse.get("custom").getAsJsonObject() : null;
        // The id is not read from the JSON, so a builder from this method fails in build until
        // setId is called.
        return builder()
                .setSuccess(success)
                .setTitle(title)
                .setMessage(message)
                .setFieldErrors(fieldErrors)
                .setCustom(custom);
    }

    /**
     * Every setter accepts null and returns the same builder for chaining; nothing is checked
     * until build.
     */
    public static class Builder {
        @Nullable private UUID id;
        @Nullable private Boolean success;
        @Nullable private String title;
        @Nullable private String message;
        @Nullable private JsonObject fieldErrors;
        @Nullable private JsonObject custom;

        private Builder() {
        }

        @Nonnull
        public Builder setId(@Nullable UUID id) {
            this.id = id;
            return this;
        }

        @Nonnull
        public Builder setSuccess(@Nullable Boolean success) {
            this.success = success;
            return this;
        }

        @Nonnull
        public Builder setTitle(@Nullable String title) {
            this.title = title;
            return this;
        }

        @Nonnull
        public Builder setMessage(@Nullable String message) {
            this.message = message;
            return this;
        }

        @Nonnull
        public Builder setFieldErrors(@Nullable JsonObject fieldErrors) {
            this.fieldErrors = fieldErrors;
            return this;
        }

        @Nonnull
        public Builder setCustom(@Nullable JsonObject custom) {
            this.custom = custom;
            return this;
        }


        @Nonnull
        public FormSubmissionResponse build() {
            // Only the id is mandatory; a missing one makes Guava's checkArgument throw
            // IllegalArgumentException.
            Preconditions.checkArgument(id != null, "FormSubmissionResponse ID cannot be null");
            // A null success becomes false through Boolean.TRUE.equals, and null fieldErrors or
            // custom become fresh empty objects, while title and message stay null.
            return new FormSubmissionResponse(
                    id,
                    Boolean.TRUE.equals(success),
                    title,
                    message,
                    fieldErrors == null ? new JsonObject() : fieldErrors,
                    custom == null ? new JsonObject() : custom
            );
        }
    }

    @Override
    public String toString() {
        // Missing JSON objects print as "{}", matching what build substitutes for them.
        return "FormSubmissionResponse{id='" + this.id + "', success='" + this.success + "', title='" + this.title + "', message='" + this.message + "', fieldErrors='" + (this.fieldErrors != null ? fieldErrors.toString() : "{}") + "', custom='" + (this.custom != null ? custom.toString() : "{}") + "'}";
    }

    @Nonnull
    public JsonElement toJsonTree() {
        // Passes this class as the declared type, so the tree's shape follows whatever the shared
        // Perspective Gson is configured to do for it.
        return GSON.toJsonTree(this, FormSubmissionResponse.class);
    }
}
