/*
 * Lists the font file formats, each paired with the MIME type to report for it. The lowercase
 * constant names equal the file extensions, which lets PerspectiveFont.parse resolve a captured
 * extension with valueOf directly.
 */
package com.garvozo.perspective.common.fonts;

public enum PerspectiveFontType {
    eot("application/vnd.ms-fontobject"),
    otf("application/x-font-opentype"),
    svg("image/svg+xml"),
    ttf("application/x-font-truetype"),
    woff("application/font-woff"),
    woff2("application/font-woff2");

    private final String mimeType;

    PerspectiveFontType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
