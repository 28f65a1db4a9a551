// Stand-in for the host platform's com.garvozo.ignition.common.project.ProjectManifest (not in the repository).
package com.garvozo.ignition.common.project;

public class ProjectManifest {
}
