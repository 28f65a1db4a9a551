/*
 * Holds the optional settings of an auth challenge action (identity provider, force flag, timeout,
 * JSON payload and framing) as an immutable value that is created only through Builder and
 * converted to and from JSON by GsonAdapter. Any field may be null, and each getter wraps its
 * field in an Optional instead of returning null. The payload is deep-copied when the config is
 * built and again on every read, so no caller ever holds the stored JSON tree. GsonAdapter reads
 * each property only if it is present and writes only the values that are present, so an absent
 * property stays absent through a round trip.
 */
package com.garvozo.perspective.common.config.action;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.perspective.common.auth.FramingOption;

import java.lang.reflect.Type;
import java.util.Optional;

import javax.annotation.Nullable;

public class AuthChallengeActionConfig {

  private final String idp;
  private final Boolean forceAuth;
  private final Integer timeout;
  private final JsonElement payload;
  private final FramingOption framing;

  private AuthChallengeActionConfig(
      @Nullable String idp,
      @Nullable Boolean forceAuth,
      @Nullable Integer timeout,
      @Nullable JsonElement payload,
      @Nullable FramingOption framing
  ) {
    this.idp = idp;
    this.forceAuth = forceAuth;
    this.timeout = timeout;
    // Copying here means later edits to the JSON tree passed to the builder do not reach an
    // already built config.
    this.payload = (payload == null)
        ? null
        : payload.deepCopy();
    this.framing = framing;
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

  public Optional<JsonElement> getPayload() {
    // Each call returns a fresh copy, so a caller that changes the returned element cannot alter
    // the stored payload or what later calls return.
    return Optional.ofNullable(payload)
        .map(JsonElement::deepCopy);
  }

  public Optional<FramingOption> getFraming() {
    return Optional.ofNullable(framing);
  }

  @Override
  public String toString() {
    return "AuthChallengeActionConfig{" +
        "idp='" + idp + '\'' +
        ", forceAuth=" + forceAuth +
        ", timeout=" + timeout +
        ", payload=" + payload +
        ", framing=" + framing +
        '}';
  }


  public static class Builder {

    private String idp;
    private Boolean forceAuth;
    private Integer timeout;
    private JsonElement payload;
    private FramingOption framing;

    /**
     * The constructor is private, so the static builder() method is the only way to get a Builder.
     */
    private Builder() {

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

    public Builder setPayload(@Nullable JsonElement payload) {
      this.payload = payload;
      return this;
    }

    public Builder setFraming(@Nullable FramingOption framing) {
      this.framing = framing;
      return this;
    }

    /**
     * build can be called more than once, and each call produces a separate config holding its own
     * deep copy of the builder's current payload.
     */
    public AuthChallengeActionConfig build() {
      return new AuthChallengeActionConfig(
          idp,
          forceAuth,
          timeout,
          payload,
          framing
      );
    }


  }

  public static Builder builder() {
    return new Builder();
  }

  public static class GsonAdapter implements JsonSerializer<AuthChallengeActionConfig>, JsonDeserializer<AuthChallengeActionConfig> {

    private static final String IDP_PROP = "idp";
    private static final String FORCE_AUTH_PROP = "forceAuth";
    private static final String TIMEOUT_PROP = "timeout";
    private static final String PAYLOAD_PROP = "payload";
    private static final String FRAMING_PROP = "framing";
    
    @Override
    public AuthChallengeActionConfig deserialize(
        JsonElement jsonElement,
        Type type,
        JsonDeserializationContext jsonDeserializationContext
    ) throws JsonParseException {

      // An absent property leaves its field null rather than filling in a default, so "not set" is
      // kept distinct from any real value.
      String idp = JsonUtilities.readString(jsonElement, IDP_PROP, null);
      // The value is converted with the JSON library's getAsBoolean and getAsInt rules, and a
      // missing property maps to null rather than false or 0.
      Boolean forceAuth = JsonUtilities.read(jsonElement, FORCE_AUTH_PROP)
          .map(JsonElement::getAsBoolean)
          .orElse(null);
      Integer timeout = JsonUtilities.read(jsonElement, TIMEOUT_PROP)
          .map(JsonElement::getAsInt)
          .orElse(null);
      JsonElement payload = JsonUtilities.read(jsonElement, PAYLOAD_PROP)
          .orElse(null);
      // Framing is handed to the context, so the adapter registered for FramingOption defines its
      // JSON form; serialize uses the same context, which keeps both directions consistent.
      FramingOption framing = JsonUtilities.read(jsonElement, FRAMING_PROP)
          .map(framingJsonElement -> jsonDeserializationContext.<FramingOption>deserialize(framingJsonElement, FramingOption.class))
          .orElse(null);

      return AuthChallengeActionConfig.builder()
          .setIdp(idp)
          .setForceAuth(forceAuth)
          .setTimeout(timeout)
          .setPayload(payload)
          .setFraming(framing)
          .build();
    }

    @Override
    public JsonElement serialize(
        AuthChallengeActionConfig authChallengeActionConfig,
        Type type,
        JsonSerializationContext jsonSerializationContext
    ) {

      // Only present values are added, so a config with every field null serializes to an empty
      // object {}.
      JsonObject jsonObject = new JsonObject();

      authChallengeActionConfig.getIdp().ifPresent(idp -> {
        jsonObject.addProperty(IDP_PROP, idp);
      });

      authChallengeActionConfig.getForceAuth().ifPresent(forceAuth -> {
        jsonObject.addProperty(FORCE_AUTH_PROP, forceAuth);
      });

      authChallengeActionConfig.getTimeout().ifPresent(timeout -> {
        jsonObject.addProperty(TIMEOUT_PROP, timeout);
      });

      // getPayload already returns a copy, so the output JSON shares no nodes with the config.
      authChallengeActionConfig.getPayload().ifPresent(payload -> {
        jsonObject.add(PAYLOAD_PROP, payload);
      });

      authChallengeActionConfig.getFraming()
          .map(framing -> jsonSerializationContext.serialize(framing, FramingOption.class))
          .ifPresent(framingJsonElement -> {
            jsonObject.add(FRAMING_PROP, framingJsonElement);
          });

      return jsonObject;
    }
  }
}
