/*
 * Immutable description of an authentication challenge. It holds a required client name plus an
 * optional idp, forceAuth flag, timeout, JSON payload and framing option, where null means "not
 * given" and getters expose it as an empty Optional. Instances come from a Builder, started from a
 * client name or copied from another request, or from GsonAdapter reading JSON. The payload is
 * copied with deepCopy when a request is built and again on every read, so no caller holds the
 * stored tree. GsonAdapter writes only the optional fields that are present and reads absent ones
 * back as null, using the same property names both ways.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.perspective.common.auth.FramingOption;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

public class AuthChallengeRequest {

    /**
     * The Builder rejects a null client, but the Gson path takes whatever the "client" property
     * holds.
     */
    private final String client;
    private final @Nullable String idp;
    private final @Nullable Boolean forceAuth;
    private final @Nullable Integer timeout;
    private final @Nullable JsonElement payload;
    private final @Nullable FramingOption framingOption;

    /**
     * Only the Builder and GsonAdapter call this; both hand over possibly-null optionals
     * unchanged.
     */
    private AuthChallengeRequest(
        String client,
        @Nullable String idp,
        @Nullable Boolean forceAuth,
        @Nullable Integer timeout,
        @Nullable JsonElement payload,
        @Nullable FramingOption framingOption
    ) {
        this.client = client;
        this.idp = idp;
        this.forceAuth = forceAuth;
        this.timeout = timeout;
        // Copying here means later edits to the caller's JsonElement, such as one still held by a
        // Builder, do not reach this request.
        this.payload = payload == null ? null : payload.deepCopy();
        this.framingOption = framingOption;
    }

    public String getClient() {
        return client;
    }

    public Optional<String> getIdp() {
        return Optional.ofNullable(idp);
    }

    public Optional<Boolean> getForceAuth() {
        return Optional.ofNullable(forceAuth);
    }

    public Optional<Integer> getTimeout() {
        return Optional.ofNullable(timeout);
    }

    /**
     * Each call returns a fresh copy, so a caller that mutates the result leaves the stored
     * payload intact.
     */
    public Optional<JsonElement> getPayload() {
        return Optional.ofNullable(payload)
            .map(JsonElement::deepCopy);
    }

    public Optional<FramingOption> getFramingOption() {
        return Optional.ofNullable(framingOption);
    }

    @Override
    public String toString() {
        // Unset fields print as null, and idp stays quoted, so a missing idp shows as idp='null'.
        return "AuthChallengeRequest{" +
            "client='" + client + '\'' +
            ", idp='" + idp + '\'' +
            ", forceAuth=" + forceAuth +
            ", timeout=" + timeout +
            ", payload=" + payload +
            ", framingOption=" + framingOption +
            '}';
    }

    /**
     * A mutable builder whose client is fixed at creation; passing null to a setter clears that
     * field, and build() may be called repeatedly, each result getting its own payload copy.
     */
    public static class Builder {
        private final String client;
        private @Nullable String idp;
        private @Nullable Boolean forceAuth;
        private @Nullable Integer timeout;
        private @Nullable JsonElement payload;
        private @Nullable FramingOption framingOption;

        private Builder(String client) {
            // Fails fast with a NullPointerException carrying this message.
            this.client = Objects.requireNonNull(client, "client name must not be null");
        }

        public Builder setIdp(@Nullable String idp) {
            this.idp = idp;
            return this;
        }

        public Builder setForceAuth(@Nullable Boolean forceAuth) {
            this.forceAuth = forceAuth;
            return this;
        }

        public Builder setTimeout(@Nullable Integer timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Only the reference is kept; the copy is taken in build(), so changes made to the element
         * before build() are captured.
         */
        public Builder setPayload(@Nullable JsonElement payload) {
            this.payload = payload;
            return this;
        }

        public Builder setFramingOption(@Nullable FramingOption framingOption) {
            this.framingOption = framingOption;
            return this;
        }

        public AuthChallengeRequest build() {
            return new AuthChallengeRequest(client, idp, forceAuth, timeout, payload, framingOption);
        }
    }

    public static Builder builder(String client) {
        return new Builder(client);
    }

    /**
     * Copies every field of an existing request into a new builder; the payload read through
     * getPayload is already a copy and is copied once more on build.
     */
    public static Builder builder(AuthChallengeRequest authChallengeRequest) {
        Objects.requireNonNull(authChallengeRequest, "authChallengeRequest must not be null");

        String client = authChallengeRequest.getClient();
        String idp = authChallengeRequest.getIdp().orElse(null);
        Boolean forceAuth = authChallengeRequest.getForceAuth().orElse(null);
        Integer timeout = authChallengeRequest.getTimeout().orElse(null);
        JsonElement payload = authChallengeRequest.getPayload().orElse(null);
        FramingOption framingOption = authChallengeRequest.getFramingOption().orElse(null);

        return builder(client)
            .setIdp(idp)
            .setForceAuth(forceAuth)
            .setTimeout(timeout)
            .setPayload(payload)
            .setFramingOption(framingOption);
    }

    /**
     * Converts requests to and from a flat JSON object keyed by the constants below, omitting
     * absent optionals.
     */
    public static class GsonAdapter implements JsonSerializer<AuthChallengeRequest>, JsonDeserializer<AuthChallengeRequest> {

        private static final String CLIENT_PROP = "client";
        private static final String IDP_PROP = "idp";
        private static final String FORCE_AUTH_PROP = "forceAuth";
        private static final String TIMEOUT_PROP = "timeout";
        private static final String PAYLOAD_PROP = "payload";
        private static final String FRAMING_OPTION_PROP = "framingOption";

        @Override
        public AuthChallengeRequest deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {
            // Fails if the element is not a JSON object.
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // The client is required here: a missing property makes get return null, and the
            // following getAsString call then throws.
            String client = jsonObject.get(CLIENT_PROP).getAsString();
            // Presence is tested with has(), so a member set to JSON null counts as present and is
            // passed on to the getAs conversion.
            String idp = jsonObject.has(IDP_PROP) ? jsonObject.get(IDP_PROP).getAsString() : null;
            Boolean forceAuth = jsonObject.has(FORCE_AUTH_PROP) ? jsonObject.get(FORCE_AUTH_PROP).getAsBoolean() : null;
            Integer timeout = jsonObject.has(TIMEOUT_PROP) ? jsonObject.get(TIMEOUT_PROP).getAsInt() : null;
            // Stored by reference here; the constructor makes the copy.
            JsonElement payload = jsonObject.has(PAYLOAD_PROP) ? jsonObject.get(PAYLOAD_PROP) : null;
            // Delegated to the context, so whatever adapter is registered for FramingOption
            // decides its JSON form.
            FramingOption framingOption = jsonObject.has(FRAMING_OPTION_PROP)
                ? jsonDeserializationContext.deserialize(jsonObject.get(FRAMING_OPTION_PROP), FramingOption.class)
                : null;

            return new AuthChallengeRequest(client, idp, forceAuth, timeout, payload, framingOption);
        }

        @Override
        public JsonElement serialize(AuthChallengeRequest authChallengeRequest, Type type, JsonSerializationContext jsonSerializationContext) {
            // The client is always written; each optional is added only when present, so absent
            // fields are left out rather than written as null.
            JsonObject jsonObject = new JsonObject();
            String client = authChallengeRequest.getClient();
            jsonObject.addProperty(CLIENT_PROP, client);
            authChallengeRequest.getIdp().ifPresent(idp -> jsonObject.addProperty(IDP_PROP, idp));
            authChallengeRequest.getForceAuth().ifPresent(forceAuth -> jsonObject.addProperty(FORCE_AUTH_PROP, forceAuth));
            authChallengeRequest.getTimeout().ifPresent(timeout -> jsonObject.addProperty(TIMEOUT_PROP, timeout));
            // getPayload already returns a copy, so the output tree shares no nodes with the
            // request.
            authChallengeRequest.getPayload().ifPresent(payload -> jsonObject.add(PAYLOAD_PROP, payload));
            authChallengeRequest.getFramingOption()
                .map(framingOption -> jsonSerializationContext.serialize(framingOption, FramingOption.class))
                .ifPresent(framingOptionJson -> jsonObject.add(FRAMING_OPTION_PROP, framingOptionJson));
            return jsonObject;
        }
    }
}
