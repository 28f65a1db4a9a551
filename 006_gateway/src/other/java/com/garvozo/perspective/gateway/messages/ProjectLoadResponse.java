/*
 * Record with the same four components as the offline load response: a project configuration, an
 * effective resource snapshot and two style hash strings.
 */
package com.garvozo.perspective.gateway.messages;

import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.perspective.gateway.config.ProjectConfig;

public record ProjectLoadResponse(
        ProjectConfig project,
        RuntimeResourceCollection.EffectiveSnapshot snapshot,
        String styleHash,
        String symbolStyleHash
) {}
