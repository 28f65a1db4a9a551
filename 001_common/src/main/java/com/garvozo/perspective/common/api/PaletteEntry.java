package com.garvozo.perspective.common.api;

import com.garvozo.ignition.common.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.Optional;

/**
 * Metadata describing a component palette entry.
 * Many palette entries can exist for a particular component.
 */
public interface PaletteEntry {

    /**
     * Unique label that identifies this palette entry.
     */
    String getVariantId();

    /**
     * A human readable label for this palette entry displayed
     * in palette.
     */
    String getLabel();

    /**
     * Tooltip displayed when hovering over palette entry in palette.
     */
    String getTooltip();

    /**
     * Optional thumbnail image for the palette's GUI.
     */
    Optional<BufferedImage> getThumbnail();

    /**
     * The initial props JSON object that becomes the props of the new component
     * when dragged in to a view.
     *
     * @return The JSON element representing the props of this entry.
     */
    JsonObject getInitialProps();

}
