// Stand-in for the host platform's com.garvozo.ignition.common.config.Property (not in the repository).
package com.garvozo.ignition.common.config;

/** A named, typed property (e.g. of an alarm or an event). */
public interface Property<T> {

    String getName();
}
