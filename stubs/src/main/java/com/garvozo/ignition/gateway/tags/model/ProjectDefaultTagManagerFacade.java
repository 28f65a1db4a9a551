// Stand-in for the host platform's com.garvozo.ignition.gateway.tags.model.ProjectDefaultTagManagerFacade (not in the repository).
package com.garvozo.ignition.gateway.tags.model;

public class ProjectDefaultTagManagerFacade {
}
