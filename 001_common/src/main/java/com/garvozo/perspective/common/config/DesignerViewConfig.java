package com.garvozo.perspective.common.config;

/**
 * Carries a view config together with data that is not stored within the view config itself, such as the
 * thumbnail.
 */
public class DesignerViewConfig {
    /**
     * Name under which the thumbnail bytes are stored alongside the view.
     */
    public static final String THUMBNAIL_FILENAME = "thumbnail.png";

    public ViewConfig viewConfig;
    /**
     * Held by reference, not copied; callers that mutate the array change this config too.
     */
    public byte[] thumbnail;

    public DesignerViewConfig(ViewConfig viewConfig, byte[] thumbnail) {
        this.viewConfig = viewConfig;
        this.thumbnail = thumbnail;
    }
}
