/*
 * Accepts factories keyed by action type ID; ActionRegistryImpl throws on a duplicate ID.
 */
package com.garvozo.perspective.gateway.api;

public interface ActionRegistry {

    void register(String typeId, ActionFactory factory);
}
