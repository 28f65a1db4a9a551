/*
 * Holds the outcome of a form submission: an ID, a success flag, an optional title and message,
 * and JSON objects for per-field errors and extra data. Instances come only from the nested
 * Builder, which is either empty or pre-filled from a JSON object through builder(JsonObject).
 * build() enforces the rules: the ID must be set, a missing success flag becomes false, and
 * missing fieldErrors or custom become empty objects. toJsonTree turns the finished response back
 * into JSON using one Gson instance shared by the class.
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

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This generally contains
 *  - ID: identifies the response.
 *  - success: if the form was a success or error.
 *  - message & title: the main message & title of the response.
 *  - fieldErrors: A map of field name to error.
 *  - custom: any additional data.
 */
public class FormSubmissionResponse {
    public static final String PROTOCOL = "form-submission-response";
    /**
     * The Gson instance is created once and shared by all instances; toJsonTree is its only user.
     */
    private static final Gson GSON = PerspectiveModule.createPerspectiveCompatibleGson();

    private final UUID id;
    private final boolean success;
    private final String title;
    private final String message;
    private final JsonObject fieldErrors;
    private final JsonObject custom;

    private FormSubmissionResponse(
                                   @NonNull UUID id,
                                   boolean success,
                                   @Nullable String title,
                                   @Nullable String message,
                                   @Nullable JsonObject fieldErrors,
                                    @Nullable JsonObject custom) {
        this.id = id;
        this.success = success;
        this.title = title;
        this.message = message;
        this.fieldErrors = fieldErrors;
        this.custom = custom;
    }

    /**
     * No Guarantees or invariants that the UUID follows the specification found in java.util.UUID (i.e. can be random or sequentially based).
     */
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

    /**
     * Instances come only from Builder.build(), which replaces a null value with an empty object,
     * so this Optional and the one from getCustom are present for built instances.
     */
    public Optional<JsonObject> getFieldErrors() {
        return Optional.ofNullable(fieldErrors);
    }

    public Optional<JsonObject> getCustom() {
        return Optional.ofNullable(custom);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The ID is not read from the JSON, so the caller must call setId on the returned builder
     * before build(), or build() throws. Each absent key leaves its builder field null, and
     * build() then applies the defaults for that field.
     */
    public static Builder builder(JsonObject formSubmissionResponse) {
        Objects.requireNonNull(formSubmissionResponse, "formSubmissionResponse must not be null");
        // A present value is read as a boolean, strings or objects according to its key, so a
        // value of another JSON kind can fail here instead of falling back to null.
        Boolean success = formSubmissionResponse.has("success") ? formSubmissionResponse.get("success").getAsBoolean() : null;
        String title = formSubmissionResponse.has("title") ? formSubmissionResponse.get("title").getAsString() : null;
        String message = formSubmissionResponse.has("message") ? formSubmissionResponse.get("message").getAsString() : null;
        JsonObject fieldErrors = formSubmissionResponse.has("fieldErrors") ? formSubmissionResponse.get("fieldErrors").getAsJsonObject() : null;
        JsonObject custom = formSubmissionResponse.has("custom") ? formSubmissionResponse.get("custom").getAsJsonObject() : null;

        return builder()
            .setSuccess(success)
            .setTitle(title)
            .setMessage(message)
            .setFieldErrors(fieldErrors)
            .setCustom(custom);
    }

    public static class Builder {
        private UUID id;
        /**
         * The boxed Boolean lets an unset flag stay null; build() maps both null and false to
         * false, so only an explicit true marks success.
         */
        private Boolean success;
        private String title;
        private String message;
        private JsonObject fieldErrors;
        private JsonObject custom;

        private Builder() {}

        public @NonNull Builder setId(@Nullable UUID id) {
            this.id = id;
            return this;
        }

        public @NonNull Builder setSuccess(@Nullable Boolean success) {
            this.success = success;
            return this;
        }

        public @NonNull Builder setTitle(@Nullable String title) {
            this.title = title;
            return this;
        }

        public @NonNull Builder setMessage(@Nullable String message) {
            this.message = message;
            return this;
        }

        public @NonNull Builder setFieldErrors(@Nullable JsonObject fieldErrors) {
            this.fieldErrors = fieldErrors;
            return this;
        }

        public @NonNull Builder setCustom(@Nullable JsonObject custom) {
            this.custom = custom;
            return this;
        }

        public @NonNull FormSubmissionResponse build() {
            // A null ID makes checkArgument throw IllegalArgumentException, so no response exists
            // without an ID.
            Preconditions.checkArgument(id != null, "FormSubmissionResponse ID cannot be null");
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
        return "FormSubmissionResponse{" +
            "id='" + id + '\'' +
            ", success='" + success + '\'' +
            ", title='" + title + '\'' +
            ", message='" + message + '\'' +
            ", fieldErrors='" + (fieldErrors != null ? fieldErrors.toString() : "{}") + '\'' +
            ", custom='" + (custom != null ? custom.toString() : "{}") + '\'' +
            '}';
    }

    public @NonNull JsonElement toJsonTree() {
        // The result comes from the shared GSON configured by PerspectiveModule, using this class
        // as the declared type.
        return GSON.toJsonTree(this, FormSubmissionResponse.class);
    }
}
