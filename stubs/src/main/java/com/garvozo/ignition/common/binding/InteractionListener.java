// Stand-in for the host platform's com.garvozo.ignition.common.binding.InteractionListener (not in the repository).
package com.garvozo.ignition.common.binding;

/** Told when something a parent depends on has changed. */
public interface InteractionListener {
    void childInteractionUpdated();
}
