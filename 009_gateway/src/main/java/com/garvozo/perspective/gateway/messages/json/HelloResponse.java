/*
 * Immutable reply built through the nested Builder and written to JSON by a serialize-only Gson
 * adapter. Builder setters just store values; build() requires a license and a redundancy status
 * and turns the nullable runnable flag into a plain boolean. Every other field may be null, and
 * the Optional getters wrap them. The adapter uses those Optionals to leave absent keys out of the
 * JSON rather than writing nulls, while license, redundancy and runnable are written every time.
 */
package com.garvozo.perspective.gateway.messages.json;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.session.LicensePermit;

import java.lang.reflect.Type;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HelloResponse {

    private final WebAuthStatus webAuthStatus;
    private final LicensePermit license;
    private final RedundancyStatus redundancy;
    private final Long created;

    /**
     * Boxed so that "not set" differs from false; when null, the "newTabId" key is left out of the
     * JSON.
     */
    private final Boolean newTabId;

    /**
     * Primitive, unlike the other flags: build() has already mapped an unset value to false, so
     * "runnable" is always serialized.
     */
    private final boolean runnable;
    private final UUID sessionId;
    private final String sessionClosedMessage;
    private final String pageClosedMessage;
    private final String loggedOutMessage;
    private final String token;
    private final Boolean autoIdpAuth;   // should we automatically present the idp pane on pageload


    /**
     * Private, so instances come from Builder.build(), which has already rejected a null license
     * or redundancy status; the nullable arguments are stored as given.
     */
    private HelloResponse(@Nullable WebAuthStatus webAuthStatus,
                          @Nonnull LicensePermit license,
                          @Nonnull RedundancyStatus redundancy,
                          @Nullable Long created,
                          @Nullable Boolean newTabId,
                          boolean runnable,
                          @Nullable UUID sessionId,
                          @Nullable String sessionClosedMessage,
                          @Nullable String pageClosedMessage,
                          @Nullable String loggedOutMessage,
                          @Nullable String token,
                          @Nullable Boolean autoIdpAuth) {
        this.webAuthStatus = webAuthStatus;
        this.license = license;
        this.redundancy = redundancy;
        this.created = created;
        this.newTabId = newTabId;
        this.runnable = runnable;
        this.sessionId = sessionId;
        this.sessionClosedMessage = sessionClosedMessage;
        this.pageClosedMessage = pageClosedMessage;
        this.loggedOutMessage = loggedOutMessage;
        this.token = token;
        this.autoIdpAuth = autoIdpAuth;
    }

    /**
     * Returns Optional.empty() when the builder left the status unset; the other Optional getters
     * below follow the same rule for their fields.
     */
    @Nonnull
    public Optional<WebAuthStatus> getWebAuthStatus() {
        return Optional.ofNullable(webAuthStatus);
    }

    @Nonnull
    public LicensePermit getLicense() {
        return license;
    }

    @Nonnull
    public RedundancyStatus getRedundancy() {
        return redundancy;
    }

    @Nonnull
    public Optional<Long> getCreated() {
        return Optional.ofNullable(created);
    }

    @Nonnull
    public Optional<Boolean> getNewTabId() {
        return Optional.ofNullable(newTabId);
    }

    public boolean isRunnable() {
        return runnable;
    }

    @Nonnull
    public Optional<UUID> getSessionId() {
        return Optional.ofNullable(sessionId);
    }

    @Nonnull
    public Optional<String> getSessionClosedMessage() {
        return Optional.ofNullable(sessionClosedMessage);
    }

    @Nonnull
    public Optional<String> getPageClosedMessage() {
        return Optional.ofNullable(pageClosedMessage);
    }

    @Nonnull
    public Optional<String> getLoggedOutMessage() {
        return Optional.ofNullable(loggedOutMessage);
    }

    @Nonnull
    public Optional<String> getToken() {
        return Optional.ofNullable(token);
    }

    @Nonnull
    public Optional<Boolean> getAutoIdpAuth() {
        return Optional.ofNullable(autoIdpAuth);
    }

    /**
     * Implements only JsonSerializer, so it turns a response into JSON but gives Gson no way to
     * build one back from JSON.
     */
    public static class GsonAdapter implements JsonSerializer<HelloResponse> {

        @Nonnull
        @Override
        public JsonElement serialize(HelloResponse helloResponse, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            // Serialized only when present, and with the explicit WebAuthStatus type, so the
            // context picks the serializer for that declared type.
            helloResponse.getWebAuthStatus().ifPresent(webAuthStatus ->
                    jsonObject.add(
                            "webAuthStatus",
                            jsonSerializationContext.serialize(webAuthStatus, WebAuthStatus.class)));

            // License and redundancy have no presence check because build() guarantees both. The
            // license supplies its own JSON tree, while the redundancy status goes through its
            // private Gson and yields an object with activity_level, role and peers keys.
            jsonObject.add("license", helloResponse.getLicense().toJson());
            jsonObject.add("redundancy", helloResponse.getRedundancy().toJsonTree());

            helloResponse.getCreated().ifPresent(created ->
                    jsonObject.addProperty("created", created));

            helloResponse.getNewTabId().ifPresent(newTabId ->
                    jsonObject.addProperty("newTabId", newTabId));

            jsonObject.addProperty("runnable", helloResponse.isRunnable());

            // The UUID goes out as its standard 36-character hyphenated string form.
            helloResponse.getSessionId().ifPresent(sessionId ->
                    jsonObject.addProperty("sessionId", sessionId.toString()));

            helloResponse.getSessionClosedMessage().ifPresent(sessionClosedMessage ->
                    jsonObject.addProperty("sessionClosedMessage", sessionClosedMessage));

            helloResponse.getPageClosedMessage().ifPresent(pageClosedMessage ->
                    jsonObject.addProperty("pageClosedMessage", pageClosedMessage));

            helloResponse.getLoggedOutMessage().ifPresent(loggedOutMessage ->
                    jsonObject.addProperty("loggedOutMessage", loggedOutMessage));

            helloResponse.getToken().ifPresent(token ->
                    jsonObject.addProperty("token", token));

            // Like newTabId, written only when the builder set it, as a JSON boolean.
            helloResponse.getAutoIdpAuth().ifPresent(autoIdpAuth ->
                    jsonObject.addProperty("autoIdpAuth", autoIdpAuth));


            return jsonObject;
        }
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable and not synchronized. Each setter overwrites its field and returns this for
     * chaining, and build() can be called again after further changes, with each call producing a
     * separate response.
     */
    public static class Builder {

        private WebAuthStatus webAuthStatus;
        private LicensePermit license;
        private RedundancyStatus redundancy;
        private Long created;
        private Boolean newTabId;
        private Boolean runnable;

        private UUID sessionId;
        private String sessionClosedMessage;
        private String pageClosedMessage;
        private String loggedOutMessage;

        private String token;

        private Boolean autoIdpAuth;

        private Builder() {}

        @Nonnull
        public Builder webAuthStatus(@Nullable WebAuthStatus webAuthStatus) {
            this.webAuthStatus = webAuthStatus;
            return this;
        }

        @Nonnull
        public Builder license(@Nonnull LicensePermit license) {
            this.license = license;
            return this;
        }

        @Nonnull
        public Builder redundancy(@Nonnull RedundancyStatus redundancy) {
            this.redundancy = redundancy;
            return this;
        }

        @Nonnull
        public Builder created(@Nullable Long created) {
            this.created = created;
            return this;
        }

        @Nonnull
        public Builder newTabId(@Nullable Boolean newTabId) {
            this.newTabId = newTabId;
            return this;
        }

        /**
         * Accepts null; at build() time, both null and false end up as a false runnable flag.
         */
        @Nonnull
        public Builder isRunnable(@Nullable Boolean runnable) {
            this.runnable = runnable;
            return this;
        }

        @Nonnull
        public Builder sessionId(@Nullable UUID sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        @Nonnull
        public Builder sessionClosedMessage(@Nullable String sessionClosedMessage) {
            this.sessionClosedMessage = sessionClosedMessage;
            return this;
        }

        @Nonnull
        public Builder pageClosedMessage(@Nullable String pageClosedMessage) {
            this.pageClosedMessage = pageClosedMessage;
            return this;
        }

        @Nonnull
        public Builder loggedOutMessage(@Nullable String loggedOutMessage) {
            this.loggedOutMessage = loggedOutMessage;
            return this;
        }

        @Nonnull
        public Builder token(@Nullable String token) {
            this.token = token;
            return this;
        }

        @Nonnull
        public Builder autoIdpAuth(@Nullable Boolean autoIdpAuth) {
            this.autoIdpAuth = autoIdpAuth;
            return this;
        }

        @Nonnull
        public HelloResponse build() {
            // Checked at build() rather than in the setters, so the order of setter calls doesn't
            // matter; a missing license or redundancy status throws IllegalArgumentException with
            // the given message.
            Preconditions.checkArgument(license != null, "LicensePermit cannot be null");
            Preconditions.checkArgument(redundancy != null, "RedundancyStatus cannot be null");

            // Boolean.TRUE.equals avoids unboxing a null: if isRunnable was never called, runnable
            // is null and the result is false, whereas unboxing would throw NullPointerException.
            return new HelloResponse(webAuthStatus, license, redundancy, created, newTabId, Boolean.TRUE.equals(runnable), sessionId,
                    sessionClosedMessage, pageClosedMessage, loggedOutMessage, token, autoIdpAuth);
        }
    }
}
