/*
 * Immutable result of a project load: the Perspective project config, the effective project
 * snapshot and a style hash, all set once in the constructor.
 */
package com.garvozo.perspective.gateway.messages;

import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.perspective.gateway.config.ProjectConfig;

public class ProjectLoadResponse {
    public final ProjectConfig project;
    public final RuntimeProject.EffectiveProjectSnapshot snapshot;
    public final String styleHash;

    public ProjectLoadResponse(ProjectConfig project, RuntimeProject.EffectiveProjectSnapshot snapshot, String styleHash) {
        this.project = project;
        this.snapshot = snapshot;
        this.styleHash = styleHash;
    }
}
