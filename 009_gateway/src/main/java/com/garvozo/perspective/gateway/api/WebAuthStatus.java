/*
 * Holds an immutable snapshot of a web user's authentication and authorization state, and the
 * nested Builder is the only code that calls its private constructor. The Builder turns unset
 * flags into false and unset collections into empty ones. Diff compares two snapshots field by
 * field, working out each change flag on first request and caching it, and it checks the same
 * seven fields that equals and hashCode use. Two Gson serializers write a snapshot as a JSON
 * object: the public one writes the flags, user, security levels and IdP name, and the private
 * subclass also appends the IdP attributes, which toString relies on.
 */
package com.garvozo.perspective.gateway.api;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is an immutable data bean containing information about the users current authentication and authorization
 * state.
 */
@SuppressWarnings({"unused",})
public class WebAuthStatus {

    // Starts from the settings of SecurityLevelConfig.GSON so security levels are written the way
    // that Gson writes them, then registers the user adapter and the private adapter in non-simple
    // mode, so toString output carries every field including the IdP attributes.
    private static final Gson GSON = SecurityLevelConfig.GSON.newBuilder()
                                                             .registerTypeAdapter(
                                                                 WebAuthUser.class,
                                                                 new WebAuthUser.GsonAdapter()
                                                             )
                                                             .registerTypeAdapter(
                                                                 WebAuthStatus.class,
                                                                 new PrivateGsonAdapter(false)
                                                             )
                                                             .create();

    private final boolean authenticated;
    private final boolean authorized;
    private final boolean authenticationRequired;
    private final WebAuthUser user;
    // Set equality ignores order, so two statuses whose levels were supplied in different orders
    // still compare equal here and in Diff.
    private final ImmutableSet<SecurityLevelConfig> securityLevels;
    private final String idp;
    private final JsonObject idpAttributes;

    private WebAuthStatus(
        boolean authenticationRequired,
        boolean authenticated,
        boolean authorized,
        @Nullable WebAuthUser user,
        @Nonnull Collection<SecurityLevelConfig> securityLevels,
        @Nullable String idp,
        @Nonnull JsonObject idpAttributes) {

        this.authenticationRequired = authenticationRequired;
        this.authenticated = authenticated;
        this.authorized = authorized;
        this.user = user;
        // Building an ImmutableSet collapses duplicate levels, so a collection holding the same
        // config twice yields a one-element set.
        this.securityLevels = ImmutableSet.copyOf(securityLevels);
        this.idp = idp;
        // The JsonObject is stored as given, not wrapped, so the reference the caller passed to
        // the Builder is the one getIdpAttributes hands back.
        this.idpAttributes = idpAttributes;
    }

    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    @Nonnull
    public Optional<WebAuthUser> getUser() {
        // A missing user is kept as null internally and only exposed as an empty Optional, which
        // lets equals and hashCode treat it with Objects.equals.
        return Optional.ofNullable(user);
    }

    @Nonnull
    public ImmutableSet<SecurityLevelConfig> getSecurityLevels() {
        return securityLevels;
    }

    @Nonnull
    public Optional<String> getIdp() {
        return Optional.ofNullable(idp);
    }

    @Nonnull
    public JsonObject getIdpAttributes() {
        // Never null for instances made by the Builder, since build substitutes an empty
        // JsonObject when none was set.
        return idpAttributes;
    }

    /**
     * The goal of this domain object is to cache the result of the diff operation so that subsequent calls can
     * be made efficiently. Note the use of the boxed Boolean class here. This allows us to calculate the diff
     * lazily.
     */
    public static class Diff {
        private final WebAuthStatus webAuthStatusA;
        private final WebAuthStatus webAuthStatusB;
        /**
         * A null flag means the comparison has not been run yet; once set it is reused, so each
         * comparison runs at most once per Diff.
         */
        private Boolean authenticationRequiredChanged;
        private Boolean authenticatedChanged;
        private Boolean authorizedChanged;
        private Boolean userChanged;
        private Boolean securityLevelsChanged;
        private Boolean idpChanged;
        private Boolean idpAttributesChanged;

        private Diff(WebAuthStatus webAuthStatusA, WebAuthStatus webAuthStatusB) {
            this.webAuthStatusA = webAuthStatusA;
            this.webAuthStatusB = webAuthStatusB;
        }

        public WebAuthStatus getWebAuthStatusA() {
            return webAuthStatusA;
        }

        public WebAuthStatus getWebAuthStatusB() {
            return webAuthStatusB;
        }

        public boolean isAuthenticationRequiredChanged() {
            // Example: if A requires authentication and B does not, the first call computes true
            // != false = true, stores it, and later calls return the stored true without reading
            // either status again.
            if (authenticationRequiredChanged == null) {
                boolean wasAuthenticationRequired = webAuthStatusA.isAuthenticationRequired();
                boolean isAuthenticationRequired = webAuthStatusB.isAuthenticationRequired();
                authenticationRequiredChanged = wasAuthenticationRequired != isAuthenticationRequired;
            }
            return authenticationRequiredChanged;
        }

        public boolean isAuthenticatedChanged() {
            if (authenticatedChanged == null) {
                boolean wasAuthenticated = webAuthStatusA.isAuthenticated();
                boolean isAuthenticated = webAuthStatusB.isAuthenticated();
                authenticatedChanged = wasAuthenticated != isAuthenticated;
            }
            return authenticatedChanged;
        }

        public boolean isAuthorizedChanged() {
            if (authorizedChanged == null) {
                boolean wasAuthorized = webAuthStatusA.isAuthorized();
                boolean isAuthorized = webAuthStatusB.isAuthorized();
                authorizedChanged = wasAuthorized != isAuthorized;
            }
            return authorizedChanged;
        }

        public boolean isUserChanged() {
            if (userChanged == null) {
                // Unwrapping back to null lets Objects.equals treat two absent users as unchanged
                // and one absent, one present as changed.
                WebAuthUser oldWebAuthUser = webAuthStatusA.getUser().orElse(null);
                WebAuthUser newWebAuthUser = webAuthStatusB.getUser().orElse(null);
                userChanged = !Objects.equals(oldWebAuthUser, newWebAuthUser);
            }
            return userChanged;
        }

        public boolean areSecurityLevelsChanged() {
            if (securityLevelsChanged == null) {
                ImmutableCollection<SecurityLevelConfig> oldSecurityLevels = webAuthStatusA.getSecurityLevels();
                ImmutableCollection<SecurityLevelConfig> newSecurityLevels = webAuthStatusB.getSecurityLevels();
                // Compares the two sets with set equality, so the same levels in a different order
                // count as unchanged.
                securityLevelsChanged = !Objects.equals(oldSecurityLevels, newSecurityLevels);
            }
            return securityLevelsChanged;
        }

        public boolean isIdpChanged() {
            if (idpChanged == null) {
                String oldIdp = webAuthStatusA.getIdp().orElse(null);
                String newIdp = webAuthStatusB.getIdp().orElse(null);
                idpChanged = !Objects.equals(oldIdp, newIdp);
            }
            return idpChanged;
        }

        public boolean areIdpAttributesChanged() {
            if (idpAttributesChanged == null) {
                JsonObject oldIdpAttributes = webAuthStatusA.getIdpAttributes();
                JsonObject newIdpAttributes = webAuthStatusB.getIdpAttributes();
                // JsonObject equality compares contents, so two separately built empty objects, as
                // produced by build when no attributes were set, count as unchanged.
                idpAttributesChanged = !Objects.equals(oldIdpAttributes, newIdpAttributes);
            }
            return idpAttributesChanged;
        }

        public boolean isChanged() {
            // The || chain stops at the first field that differs, so flags after it may stay
            // uncomputed; the result is false exactly when the two statuses are equal under
            // equals.
            return  isAuthenticationRequiredChanged() ||
                    isAuthenticatedChanged() ||
                    isAuthorizedChanged() ||
                    isUserChanged() ||
                    areSecurityLevelsChanged() ||
                    isIdpChanged() ||
                    areIdpAttributesChanged();
        }
    }

    // Neither argument is checked; both must be non-null, because the first flag query reads from
    // each of them.
    public static Diff diff(WebAuthStatus webAuthStatusA, WebAuthStatus webAuthStatusB) {
        return new Diff(webAuthStatusA, webAuthStatusB);
    }

    public Diff diff(WebAuthStatus that) {
        return diff(this, that);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so only objects of exactly this class can be
        // equal.
        if (o == null || getClass() != o.getClass()) return false;
        WebAuthStatus that = (WebAuthStatus) o;
        return authenticated == that.authenticated &&
            authorized == that.authorized &&
            authenticationRequired == that.authenticationRequired &&
            Objects.equals(user, that.user) &&
            Objects.equals(securityLevels, that.securityLevels) &&
            Objects.equals(idp, that.idp) &&
            Objects.equals(idpAttributes, that.idpAttributes);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping equal statuses at equal hash
        // codes.
        return Objects.hash(
            authenticated,
            authorized,
            authenticationRequired,
            user,
            securityLevels,
            idp,
            idpAttributes
        );
    }

    private JsonElement toJsonTree() {
        // Passing the class explicitly makes Gson pick the PrivateGsonAdapter registered for
        // WebAuthStatus.
        return GSON.toJsonTree(this, WebAuthStatus.class);
    }

    @Override
    public String toString() {
        // Example: a status from a bare builder().build() prints as
        // {"authenticationRequired":false,"authorized":false,"authenticated":false,"securityLevels":[],"idpAttributes":{}},
        // with user and idp omitted because they are absent.
        JsonElement jsonElement = toJsonTree();
        return jsonElement.toString();
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    // Builder only allows known subtype SecurityLevelConfig as security level collection
    public static class Builder {
        /**
         * Boxed so that a never-set or explicitly null flag stays null here; build then reads any
         * non-TRUE value as false.
         */
        private Boolean authenticated;
        private Boolean authorized;
        private Boolean authenticationRequired;
        private WebAuthUser user;
        private ImmutableSet<SecurityLevelConfig> securityLevels;
        private String idp;
        private JsonObject idpAttributes;

        private Builder() {
        }

        @Nonnull
        public Builder setAuthenticated(@Nullable Boolean authenticated) {
            this.authenticated = authenticated;
            return this;
        }

        @Nonnull
        public Builder setAuthorized(@Nullable Boolean authorized) {
            this.authorized = authorized;
            return this;
        }

        @Nonnull
        public Builder setAuthenticationRequired(@Nullable Boolean authenticationRequired) {
            this.authenticationRequired = authenticationRequired;
            return this;
        }

        @Nonnull
        public Builder setUser(@Nullable WebAuthUser user) {
            this.user = user;
            return this;
        }

        @Nonnull
        public Builder setSecurityLevels(@Nullable ImmutableCollection<SecurityLevelConfig> securityLevels) {
            // A null argument becomes an empty set rather than clearing the field to null, so
            // later code never sees a null collection.
            this.securityLevels = (securityLevels == null) ? ImmutableSet.of() : ImmutableSet.copyOf(securityLevels);
            return this;
        }

        @Nonnull
        public Builder setIdp(@Nullable String idp) {
            this.idp = idp;
            return this;
        }

        @Nonnull
        public Builder setIdpAttributes(@Nullable JsonObject idpAttributes) {
            this.idpAttributes = idpAttributes;
            return this;
        }

        @Nonnull
        public WebAuthStatus build() {
            // Boolean.TRUE.equals maps null and FALSE alike to false, e.g. setAuthorized(null)
            // yields isAuthorized() == false.
            return new WebAuthStatus(
                    Boolean.TRUE.equals(authenticationRequired),
                    Boolean.TRUE.equals(authenticated),
                    Boolean.TRUE.equals(authorized),
                    user,
                    (securityLevels == null) ? ImmutableSet.of() : securityLevels,
                    idp,
                    (idpAttributes == null) ? new JsonObject() : idpAttributes
            );
        }
    }

    /**
     * This class provides a Gson adapter for the WebAuthStatus Class. It can be registered with a GsonBuilder like
     * this:
     *
     * <pre>
     *     {@code
     *     Gson gson = new GsonBuilder()
     *         .registerTypeAdapter(WebAuthStatus.class, new WebAuthStatus.GsonAdapter())
     *         .create();
     *     }
     * </pre>
     */

    public static class GsonAdapter implements JsonSerializer<WebAuthStatus> {

        public static final String AUTHENTICATION_REQUIRED_KEY = "authenticationRequired";
        public static final String AUTHENTICATED_KEY = "authenticated";
        public static final String AUTHORIZED_KEY = "authorized";
        public static final String USER_KEY = "user";
        public static final String SECURITY_LEVELS_KEY = "securityLevels";
        public static final String IDP_KEY = "idp";
        public static final String IDP_ATTRIBUTES_KEY = "idpAttributes";

        /**
         * When true, authenticationRequired and authorized are left out and only the authenticated
         * flag among the three is written.
         */
        private final boolean simple;

        public GsonAdapter() {
            this(false);
        }

        public GsonAdapter(boolean simple) {
            this.simple = simple;
        }

        @Override
        public JsonObject serialize(
            WebAuthStatus webAuthStatus,
            Type type,
            JsonSerializationContext jsonSerializationContext) {

            JsonObject jsonObject = new JsonObject();
            if (!simple) {
                // Properties are added in a fixed order, authenticationRequired, authorized, then
                // authenticated, which is the key order seen in the output.
                jsonObject.addProperty(AUTHENTICATION_REQUIRED_KEY, webAuthStatus.isAuthenticationRequired());
                jsonObject.addProperty(AUTHORIZED_KEY, webAuthStatus.isAuthorized());
            }
            jsonObject.addProperty(AUTHENTICATED_KEY, webAuthStatus.isAuthenticated());
            // The user key is written only when a user is present; there is no explicit JSON null
            // for an absent user.
            webAuthStatus.getUser().ifPresent(user -> jsonObject.add(
                USER_KEY,
                jsonSerializationContext.serialize(user, WebAuthUser.class)
            ));
            // Each level is serialized through the context so any adapter registered for
            // SecurityLevelConfig applies; the array is always written, empty when there are no
            // levels.
            jsonObject.add(SECURITY_LEVELS_KEY, webAuthStatus.getSecurityLevels().stream()
                                                             .map(securityLevelConfig -> jsonSerializationContext.serialize(
                                                                 securityLevelConfig,
                                                                 SecurityLevelConfig.class
                                                             ))
                                                             .collect(
                                                                 JsonArray::new,
                                                                 JsonArray::add,
                                                                 JsonArray::addAll
                                                             ));
            // Like the user, the IdP name is written only when present.
            webAuthStatus.getIdp().ifPresent(idp -> jsonObject.addProperty(IDP_KEY, idp));
            return jsonObject;
        }
    }

    /**
     * This class provides a Gson adapter for the WebAuthStatus Class that also writes the IdP attributes. It can be
     * registered with a GsonBuilder like this:
     *
     * <pre>
     *     {@code
     *     Gson gson = new GsonBuilder()
     *         .registerTypeAdapter(WebAuthStatus.class, new WebAuthStatus.PrivateGsonAdapter(false))
     *         .create();
     *     }
     * </pre>
     */

    public static class PrivateGsonAdapter extends GsonAdapter {

        public PrivateGsonAdapter(boolean simple) {
            super(simple);
        }

        @Override
        public JsonObject serialize(WebAuthStatus webAuthStatus, Type type, JsonSerializationContext jsonSerializationContext) {

            // Reuses the base output, including its simple-mode choices, and only appends one key
            // after it.
            JsonObject jsonObject = super.serialize(webAuthStatus, type, jsonSerializationContext);

            JsonObject idpAttributes = webAuthStatus.getIdpAttributes();
            // Written even when empty, since build always supplies a JsonObject; this is the one
            // field the base adapter never writes.
            jsonObject.add(IDP_ATTRIBUTES_KEY, idpAttributes);

            return jsonObject;
        }
    }

}
