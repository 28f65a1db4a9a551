// Stand-in for the host platform's com.garvozo.ignition.common.project.ProjectResourceListener (not in the repository).
package com.garvozo.ignition.common.project;

public interface ProjectResourceListener {
}
