// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.ResourceAttributeSerializer (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

public interface ResourceAttributeSerializer<T> {
}
