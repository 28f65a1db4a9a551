/*
 * Validates an HTTP binding's JSON config and turns it into immutable objects with public fields.
 * The top-level fromJson checks the object's shape and passes the "request" object to
 * RequestConfig.fromJson. That method parses the header array entry by entry and hands the
 * optional "auth" object to AuthConfig.fromJson, while "polling" goes to PollingConfig.fromJson. A
 * bad shape, an unknown method or an unknown auth type surfaces as a ConfigurationException.
 * Optional values fall back to defaults: cookies on, both timeouts 30000 and value cache on.
 */
package com.garvozo.perspective.common.config.binding;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.ConfigCondition;
import com.garvozo.perspective.common.ConfigurationException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

public class HttpBindingConfig {

    /**
     * Pairs an authentication scheme with the expression that supplies its credential value.
     */
    public static class AuthConfig {
        public final AuthType type;
        public final String valueExpression;

        private AuthConfig(AuthType type, String valueExpression) {
            this.type = type;
            this.valueExpression = valueExpression;
        }

        public static AuthConfig fromJson(@Nullable JsonObject jsonObject) throws ConfigurationException {
            // Validation runs only for a non-null object; when auth is absent, the reads below
            // fall back to type "None" and an empty value.
            if (jsonObject != null) {
                ConfigCondition.ofObject(jsonObject)
                    .requireString("type")
                    .requireString("value");
            }

            // valueOf is case-sensitive, so "basic" is rejected and only "Basic" is accepted.
            String typeStr = JsonUtilities.readString(jsonObject, "type", "None");

            AuthType type;
            // An unknown name is rethrown as ConfigurationException, so callers deal with a single
            // exception type for bad config.
            try {
                type = AuthType.valueOf(typeStr);
            } catch (IllegalArgumentException e) {
                throw new ConfigurationException("Illegal auth type: " + typeStr);
            }

            return new AuthConfig(
                type,
                JsonUtilities.readString(jsonObject, "value", "")
            );
        }
    }

    public enum AuthType {
        None,
        Basic,
        Bearer,
        Digest
    }

    public static class RequestConfig {

        public final String url;
        public final HttpMethod method;
        /**
         * A multimap, so a header name may carry several values.
         */
        public final Multimap<String, String> header;
        /**
         * Raw JSON of any shape, or null when the config has no "body".
         */
        public final JsonElement body;
        public final AuthConfig auth;

        private RequestConfig(String url, HttpMethod method, Multimap<String, String> header, JsonElement body, AuthConfig auth) {
            this.url = url;
            this.method = method;
            this.header = header;
            this.body = body;
            this.auth = auth;
        }

        public static RequestConfig fromJson(JsonObject jsonObject) throws ConfigurationException {
            ConfigCondition.ofObject(jsonObject)
                .requireString("url")
                .requireString("method")
                .optionalArray("header")
                .optionalObject("auth");

            String url = JsonUtilities.readString(jsonObject, "url", "");
            // The method is upper-cased before lookup, so "post" resolves to POST; the auth type,
            // by contrast, is matched case-sensitively.
            String methodStr = JsonUtilities.readString(jsonObject, "method", "GET").toUpperCase();
            HttpMethod method;
            try {
                method = HttpMethod.valueOf(methodStr);
            } catch (IllegalArgumentException e) {
                throw new ConfigurationException("Invalid method.");
            }

            // ArrayListMultimap keeps duplicates in input order, so two entries with key "Accept"
            // both survive, in the order they were given.
            Multimap<String, String> header = ArrayListMultimap.create();
            if (jsonObject.has("header")) {
                JsonArray jsonArray = jsonObject.getAsJsonArray("header");
                for (JsonElement jsonElement : jsonArray) {
                    // A single array element that is not an object fails the whole request config.
                    if (jsonElement.isJsonObject()) {
                        Pair<String, String> entry = parseHeaderEntry(jsonElement.getAsJsonObject());
                        header.put(entry.getKey(), entry.getValue());
                    } else {
                        throw new ConfigurationException("Header entry is not a JSON Object");
                    }
                }
            }

            JsonElement body = null;
            if (jsonObject.has("body")) {
                body = jsonObject.get("body");
            }

            // When "auth" is missing, null is passed on, and AuthConfig.fromJson turns it into
            // type None with an empty value.
            AuthConfig auth = AuthConfig.fromJson(JsonUtilities.readObject(jsonObject, "auth").orElse(null));

            return new RequestConfig(url, method, header, body, auth);
        }

        /**
         * Each header entry must hold string "key" and "value" properties, which are returned as a
         * name/value pair.
         */
        private static Pair<String, String> parseHeaderEntry(JsonObject jsonObject) throws ConfigurationException {
            ConfigCondition.ofObject(jsonObject)
                .requireString("key")
                .requireString("value");
            return Pair.of(
                JsonUtilities.readString(jsonObject, "key", ""),
                JsonUtilities.readString(jsonObject, "value", "")
            );
        }
    }

    public enum HttpMethod {
        GET, HEAD, POST, PUT, DELETE, TRACE, OPTIONS, CONNECT, PATCH
    }

    public final RequestConfig requestConfig;
    public final boolean enableCookies;
    public final int connectTimeout;
    public final int socketTimeout;
    public final boolean enableValueCache;
    public final PollingConfig pollingConfig;

    private HttpBindingConfig(
        RequestConfig requestConfig,
        boolean enableCookies,
        int connectTimeout,
        int socketTimeout,
        boolean enableValueCache,
        PollingConfig pollingConfig
    ) {
        this.requestConfig = requestConfig;
        this.enableCookies = enableCookies;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.enableValueCache = enableValueCache;
        this.pollingConfig = pollingConfig;
    }

    /**
     * Only request, enableCookies and polling are shape-checked here; connectTimeout,
     * socketTimeout and enableValueCache are read directly with their defaults.
     */
    public static HttpBindingConfig fromJson(JsonObject jsonObject) throws ConfigurationException {
        ConfigCondition.ofObject(jsonObject)
            .requireObject("request")
            .optionalBoolean("enableCookies")
            .optionalObject("polling");

        // A request value that cannot be read as an object throws ConfigurationException, and a
        // missing polling object becomes null, which PollingConfig.fromJson turns into a disabled
        // config.
        return new HttpBindingConfig(
            RequestConfig.fromJson(
                JsonUtilities.readObject(jsonObject, "request")
                    .orElseThrow(() -> new ConfigurationException("Could not read request property as a JSON Object"))
            ),
            JsonUtilities.readBoolean(jsonObject, "enableCookies", true),
            JsonUtilities.readInteger(jsonObject, "connectTimeout", 30000),
            JsonUtilities.readInteger(jsonObject, "socketTimeout", 30000),
            JsonUtilities.readBoolean(jsonObject, "enableValueCache", true),
            PollingConfig.fromJson(JsonUtilities.readObject(jsonObject, "polling").orElse(null))
        );
    }

}
