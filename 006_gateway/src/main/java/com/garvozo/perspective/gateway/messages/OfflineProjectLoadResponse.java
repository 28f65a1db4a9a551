/*
 * Bundles a project configuration, its effective resource snapshot and two style hash strings into
 * one immutable record with generated accessors.
 */
package com.garvozo.perspective.gateway.messages;

import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.perspective.gateway.config.ProjectConfig;

public record OfflineProjectLoadResponse(
        ProjectConfig project,
        RuntimeResourceCollection.EffectiveSnapshot snapshot,
        String styleHash,
        String symbolStyleHash
) {
}
