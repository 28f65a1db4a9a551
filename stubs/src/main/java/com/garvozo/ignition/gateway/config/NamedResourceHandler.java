// Stand-in for the host platform's com.garvozo.ignition.gateway.config.NamedResourceHandler (not in the repository).
package com.garvozo.ignition.gateway.config;

public class NamedResourceHandler<T> {
}
