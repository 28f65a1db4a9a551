package com.garvozo.perspective.common.config.constants;

/**
 * Shared by the designer delegate and the gateway implementation of the map transform ("map").
 */
public interface MapTransformConstants {
}
