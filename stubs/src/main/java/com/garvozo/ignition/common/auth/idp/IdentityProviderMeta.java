// Stand-in for the host platform's com.garvozo.ignition.common.auth.idp.IdentityProviderMeta (not in the repository).
package com.garvozo.ignition.common.auth.idp;

/** An identity provider's name, description and type. */
public class IdentityProviderMeta {

    private final String name;
    private final String description;
    private final String type;

    private IdentityProviderMeta(String name, String description, String type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public static IdentityProviderMeta of(String name, String description, String type) {
        return new IdentityProviderMeta(name, description, type);
    }
}
