/*
 * Mutable counterpart of ProjectLoadResponse for updates that adds a symbol style hash and a
 * ProjectDiff; any field left unset stays null.
 */
package com.garvozo.perspective.gateway.messages;

import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.perspective.gateway.config.ProjectConfig;
import com.garvozo.perspective.gateway.config.ProjectDiff;

public class ProjectUpdateResponse {
    public ProjectConfig project;
    public RuntimeProject.EffectiveProjectSnapshot snapshot;
    public String styleHash;
    public String symbolStyleHash;
    public ProjectDiff diff;
}
