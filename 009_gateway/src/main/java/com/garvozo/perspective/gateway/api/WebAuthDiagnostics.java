/*
 * Pairs a permissions config with a web auth status for diagnostic output. GsonAdapter writes them
 * as a JSON object with "permissions" and "webAuthStatus" members, leaving each value's encoding
 * to the serializers the Gson context holds for PermissionsConfig and WebAuthStatus.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;

public class WebAuthDiagnostics {
    private final PermissionsConfig permissionsConfig;
    private final WebAuthStatus webAuthStatus;

    public WebAuthDiagnostics(@Nonnull PermissionsConfig permissionsConfig, @Nonnull WebAuthStatus webAuthStatus) {
        this.permissionsConfig = permissionsConfig;
        this.webAuthStatus = webAuthStatus;
    }

    public static class GsonAdapter implements JsonSerializer<WebAuthDiagnostics> {
        @Override
        @Nonnull
        public JsonElement serialize(WebAuthDiagnostics webAuthDiagnostics, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            // Passing the declared class makes the context pick the serializer for that type
            // rather than for the value's runtime subclass.
            jsonObject.add("permissions", jsonSerializationContext.serialize(webAuthDiagnostics.permissionsConfig, PermissionsConfig.class));
            jsonObject.add("webAuthStatus", jsonSerializationContext.serialize(webAuthDiagnostics.webAuthStatus, WebAuthStatus.class));

            return jsonObject;
        }
    }
}
