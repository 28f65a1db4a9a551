/*
 * Bundles a list of paths with an optional binding config and an optional JSON value for opening a
 * binding editor from a drawing. Only the constructor marks config and value as nullable, so
 * readers of the fields must still expect null.
 */
package com.garvozo.perspective.designer.workspace.events;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.perspective.common.config.BindingConfig;

import java.util.List;

import org.jspecify.annotations.Nullable;

public final class DrawingOpenBindingEditorEvent {
	public final List<String> paths;
	public final BindingConfig config;
	public final JsonElement value;

	public DrawingOpenBindingEditorEvent(List<String> paths, @Nullable BindingConfig config, @Nullable JsonElement value) {
		this.paths = paths;
		this.config = config;
		this.value = value;
	}
}
