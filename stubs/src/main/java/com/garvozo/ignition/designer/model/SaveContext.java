// Stand-in for the host platform's com.garvozo.ignition.designer.model.SaveContext (not in the repository).
package com.garvozo.ignition.designer.model;

/** Describes a project save in progress. */
public class SaveContext {
}
