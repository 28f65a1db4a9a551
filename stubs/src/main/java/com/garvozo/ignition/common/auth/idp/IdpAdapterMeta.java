// Stand-in for the host platform's com.garvozo.ignition.common.auth.idp.IdpAdapterMeta (not in the repository).
package com.garvozo.ignition.common.auth.idp;

/** What the designer is told about a configured identity provider: its name, type and description. */
public class IdpAdapterMeta {

    private final String name;
    private final String type;
    private final String description;

    public IdpAdapterMeta(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public static IdpAdapterMeta of(String name, String description, String type) {
        return new IdpAdapterMeta(name, type, description);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
