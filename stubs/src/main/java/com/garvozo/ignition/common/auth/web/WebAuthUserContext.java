// Stand-in for the host platform's com.garvozo.ignition.common.auth.web.WebAuthUserContext (not in the repository).
package com.garvozo.ignition.common.auth.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/** The user part of a web sign-in, as handed to scripts. */
public class WebAuthUserContext {

    private final WebAuthUser user;

    public WebAuthUserContext(WebAuthUser user) {
        this.user = user;
    }

    /** Writes the user's fields, as {@link WebAuthUser.GsonAdapter} does; no user gives JSON null. */
    public static class GsonAdapter implements JsonSerializer<WebAuthUserContext> {
        @Override
        public JsonElement serialize(WebAuthUserContext src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.user == null) {
                return com.google.gson.JsonNull.INSTANCE;
            }
            return new WebAuthUser.GsonAdapter().serialize(src.user, WebAuthUser.class, context);
        }
    }
}
