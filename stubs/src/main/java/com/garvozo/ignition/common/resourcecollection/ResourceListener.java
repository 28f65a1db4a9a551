// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.ResourceListener (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

/** Told of each batch of resource changes that pass its filter (the project's listener, under this API's name). */
public interface ResourceListener extends com.garvozo.ignition.common.project.ProjectResourceListener {
}
