// Stand-in for the host platform's com.garvozo.ignition.gateway.cobranding.LogoTypes (not in the repository).
package com.garvozo.ignition.gateway.cobranding;

public enum LogoTypes {
    PNG("image/png"), JPEG("image/jpeg"), SVG("image/svg+xml");

    private final String mimeType;

    LogoTypes(String mimeType) {
        this.mimeType = mimeType;
    }

    /** The type for a content type such as "image/png"; null when not an accepted image type. */
    public static LogoTypes fromString(String contentType) {
        for (LogoTypes type : values()) {
            if (type.mimeType.equalsIgnoreCase(contentType) || type.name().equalsIgnoreCase(contentType)) {
                return type;
            }
        }
        return null;
    }

    public boolean isPng() {
        return this == PNG;
    }

    @Override
    public String toString() {
        return mimeType;
    }
}
