package com.garvozo.perspective.gateway.assets.fonts;

/**
 * Carries no settings; a font resource's content is entirely its data files.
 */
public record FontConfig (/*intentionally empty*/) {

}
