/*
 * Mutable holder with public fields for a project diff, the project configuration, its effective
 * resource snapshot and two style hashes; callers assign each field directly, and any left unset
 * stays null.
 */
package com.garvozo.perspective.gateway.messages;

import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.perspective.gateway.config.ProjectConfig;
import com.garvozo.perspective.gateway.config.ProjectDiff;

public class ProjectUpdateResponse {

  public ProjectDiff diff;
  public ProjectConfig project;
  public RuntimeResourceCollection.EffectiveSnapshot snapshot;
  public String styleHash;
  public String symbolStyleHash;

}
