// Stand-in for the host platform's com.garvozo.ignition.common.auth.web.WebAuthUser (not in the repository).
package com.garvozo.ignition.common.auth.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/** A signed-in web user: identity, names, email, roles and when the sign-in happened. */
public class WebAuthUser {

    private final String id;
    private final String userName;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final List<String> roles;
    private final Date timestamp;

    private WebAuthUser(Builder b) {
        this.id = b.id;
        this.userName = b.userName;
        this.firstName = b.firstName;
        this.lastName = b.lastName;
        this.email = b.email;
        this.roles = List.copyOf(b.roles);
        this.timestamp = b.timestamp;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUserName() {
        return userName;
    }

    public List<String> getRoles() {
        return roles;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public static class Builder {
        private String id;
        private String userName;
        private String firstName;
        private String lastName;
        private String email;
        private final List<String> roles = new ArrayList<>();
        private Date timestamp = new Date();

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder userName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder roles(Collection<String> roles) {
            this.roles.clear();
            if (roles != null) {
                this.roles.addAll(roles);
            }
            return this;
        }

        public Builder timestamp(Date timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public WebAuthUser build() {
            return new WebAuthUser(this);
        }
    }

    /** Reads and writes {"id", "userName", "firstName", "lastName", "email", "roles": [...], "timestamp": millis}. */
    public static class GsonAdapter implements JsonSerializer<WebAuthUser>, JsonDeserializer<WebAuthUser> {

        @Override
        public JsonObject serialize(WebAuthUser src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("id", src.id);
            json.addProperty("userName", src.userName);
            json.addProperty("firstName", src.firstName);
            json.addProperty("lastName", src.lastName);
            json.addProperty("email", src.email);
            JsonArray roles = new JsonArray();
            src.roles.forEach(roles::add);
            json.add("roles", roles);
            json.addProperty("timestamp", src.timestamp == null ? null : src.timestamp.getTime());
            return json;
        }

        @Override
        public WebAuthUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject o = json.getAsJsonObject();
            Builder b = builder()
                .id(string(o, "id"))
                .userName(string(o, "userName"))
                .firstName(string(o, "firstName"))
                .lastName(string(o, "lastName"))
                .email(string(o, "email"));
            List<String> roles = new ArrayList<>();
            if (o.has("roles") && o.get("roles").isJsonArray()) {
                o.getAsJsonArray("roles").forEach(r -> roles.add(r.getAsString()));
            }
            b.roles(roles);
            JsonElement ts = o.get("timestamp");
            if (ts != null && ts.isJsonPrimitive()) {
                b.timestamp(new Date(ts.getAsLong()));
            } else if (ts != null && ts.isJsonObject() && ts.getAsJsonObject().has("$ts")) {
                b.timestamp(new Date(ts.getAsJsonObject().get("$ts").getAsLong()));
            }
            return b.build();
        }

        private static String string(JsonObject o, String key) {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }
}
