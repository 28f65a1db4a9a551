// Stand-in for the host platform's com.garvozo.ignition.gateway.config.ModifiedResource (not in the repository).
package com.garvozo.ignition.gateway.config;

public class ModifiedResource<T> {
}
