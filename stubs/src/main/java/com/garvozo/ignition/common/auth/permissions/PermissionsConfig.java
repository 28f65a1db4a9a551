// Stand-in for the host platform's com.garvozo.ignition.common.auth.permissions.PermissionsConfig (not in the repository).
package com.garvozo.ignition.common.auth.permissions;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** Which security levels a user needs: all of the listed ones, or any one of them. */
public class PermissionsConfig {

    public enum Type { AllOf, AnyOf }

    /** No levels required: everyone is authorized. */
    public static final PermissionsConfig DEFAULT = of(Type.AnyOf, List.of());

    private final Type type;
    private final ImmutableList<SecurityLevelConfig> securityLevels;

    private PermissionsConfig(Type type, Collection<SecurityLevelConfig> securityLevels) {
        this.type = type;
        this.securityLevels = ImmutableList.copyOf(securityLevels);
    }

    public static PermissionsConfig of(Type type, Collection<SecurityLevelConfig> securityLevels) {
        return new PermissionsConfig(type, securityLevels);
    }

    public Type getType() {
        return type;
    }

    public com.google.common.collect.ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
        return securityLevels;
    }

    /**
     * Each required level is a path from a root level to a leaf; the user holds it when the user's
     * level trees contain that path. With no required levels everyone is authorized.
     */
    public boolean isAuthorized(Collection<SecurityLevelConfig> userLevels) {
        List<List<String>> required = SecurityLevelConfig.leafPaths(securityLevels);
        if (required.isEmpty()) {
            return true;
        }
        if (type == Type.AllOf) {
            return required.stream().allMatch(p -> SecurityLevelConfig.containsPath(userLevels, p));
        }
        return required.stream().anyMatch(p -> SecurityLevelConfig.containsPath(userLevels, p));
    }

    /** Reads and writes {"type": "AllOf" | "AnyOf", "securityLevels": [level, ...]}. */
    public static class GsonAdapter implements com.google.gson.JsonSerializer<PermissionsConfig>,
        com.google.gson.JsonDeserializer<PermissionsConfig> {

        private static final SecurityLevelConfig.GsonAdapter LEVELS = new SecurityLevelConfig.GsonAdapter(true);

        @Override
        public com.google.gson.JsonElement serialize(PermissionsConfig src, java.lang.reflect.Type typeOfSrc,
                                                     com.google.gson.JsonSerializationContext context) {
            com.google.gson.JsonObject json = new com.google.gson.JsonObject();
            json.addProperty("type", src.type.name());
            com.google.gson.JsonArray levels = new com.google.gson.JsonArray();
            src.securityLevels.forEach(level -> levels.add(LEVELS.serialize(level, SecurityLevelConfig.class, context)));
            json.add("securityLevels", levels);
            return json;
        }

        @Override
        public PermissionsConfig deserialize(com.google.gson.JsonElement json, java.lang.reflect.Type typeOfT,
                                             com.google.gson.JsonDeserializationContext context) {
            if (json == null || !json.isJsonObject()) {
                return DEFAULT;
            }
            com.google.gson.JsonObject object = json.getAsJsonObject();
            Type type = object.has("type") ? Type.valueOf(object.get("type").getAsString()) : Type.AnyOf;
            java.util.List<SecurityLevelConfig> levels = new java.util.ArrayList<>();
            if (object.has("securityLevels") && object.get("securityLevels").isJsonArray()) {
                object.getAsJsonArray("securityLevels").forEach(level ->
                    levels.add(LEVELS.deserialize(level, SecurityLevelConfig.class, context)));
            }
            return of(type, levels);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PermissionsConfig)) {
            return false;
        }
        PermissionsConfig other = (PermissionsConfig) o;
        return type == other.type && securityLevels.equals(other.securityLevels);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, securityLevels);
    }
}
