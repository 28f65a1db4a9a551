// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.ResourceAttributeSerializer (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

import java.util.function.Consumer;

/** Writes an object into a resource's attributes and reads it back. */
public interface ResourceAttributeSerializer<T> {

    Consumer<ResourceBuilder> encodeToResource(T object);

    T decodeFromResource(Resource resource);
}
