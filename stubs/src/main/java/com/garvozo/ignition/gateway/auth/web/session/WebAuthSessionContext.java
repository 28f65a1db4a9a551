// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.web.session.WebAuthSessionContext (not in the repository).
package com.garvozo.ignition.gateway.auth.web.session;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.google.common.collect.ImmutableCollection;
import com.google.gson.JsonObject;

import java.util.Optional;

/** Who is signed in to a web auth session (if anyone), the security levels granted, and the IdP's attributes. */
public class WebAuthSessionContext {

    /** Adds the identity provider's user attributes to a JSON object. */
    public interface AttributeSource {
        void contributeAttributes(JsonObject attributes);
    }

    private final WebAuthUser user;
    private final ImmutableCollection<SecurityLevelConfig> securityLevelGrants;
    private final AttributeSource attributeSource;

    public WebAuthSessionContext(WebAuthUser user, ImmutableCollection<SecurityLevelConfig> securityLevelGrants,
                                 AttributeSource attributeSource) {
        this.user = user;
        this.securityLevelGrants = securityLevelGrants;
        this.attributeSource = attributeSource;
    }

    public Optional<WebAuthUser> getUser() {
        return Optional.ofNullable(user);
    }

    public ImmutableCollection<SecurityLevelConfig> getSecurityLevelGrants() {
        return securityLevelGrants;
    }

    public Optional<AttributeSource> getAttributeSource() {
        return Optional.ofNullable(attributeSource);
    }
}
