package com.garvozo.perspective.common.api;

import com.garvozo.ignition.common.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.Optional;

/**
 * Base implementation of a palette entry used for mapping a component to a palette entry.
 * Children may extend this for convenience or implement the PaletteEntry interface directly.
 */
public class PaletteEntryImpl implements PaletteEntry {

    private final String variantId;
    private final String label;
    private final String tooltip;
    private final BufferedImage thumbnail;
    private final JsonObject initialProps;

    public PaletteEntryImpl(String variantId, String label, String tooltip, BufferedImage thumbnail, JsonObject initialProps) {
        this.variantId = variantId;
        this.label = label;
        this.tooltip = tooltip;
        this.thumbnail = thumbnail;
        this.initialProps = initialProps;
    }

    @Override
    public String getVariantId() {
        return variantId;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getTooltip() {
        return tooltip;
    }

    /*
     * getInitialProps()
     * Returns a deep copy to ensure original isn't modified.
    */
    @Override
    public JsonObject getInitialProps() {
        // Callers get a fresh copy each time, so edits to it never change the stored entry. A null
        // initialProps yields an empty object, never null.
        if (null != initialProps) return initialProps.deepCopy();
        else return new JsonObject();
    }

    @Override
    public Optional<BufferedImage> getThumbnail() {
        return Optional.ofNullable(thumbnail);
    }

}
