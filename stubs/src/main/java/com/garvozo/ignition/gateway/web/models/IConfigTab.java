// Stand-in for the host platform's com.garvozo.ignition.gateway.web.models.IConfigTab (not in the repository).
package com.garvozo.ignition.gateway.web.models;

/**
 * A tab of the gateway's config section, listed under a config category.
 */
public interface IConfigTab extends INamedTab {

    ConfigCategory getCategory();
}
