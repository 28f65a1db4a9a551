// Stand-in for the host platform's com.garvozo.ignition.common.config.Property (not in the repository).
package com.garvozo.ignition.common.config;

public class Property<T> {
}
