// Stand-in for the host platform's com.garvozo.ignition.common.project.resource.ProjectResourceId (not in the repository).
package com.garvozo.ignition.common.project.resource;

public class ProjectResourceId {
}
