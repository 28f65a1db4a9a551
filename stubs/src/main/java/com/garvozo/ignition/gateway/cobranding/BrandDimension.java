// Stand-in for the host platform's com.garvozo.ignition.gateway.cobranding.BrandDimension (not in the repository).
package com.garvozo.ignition.gateway.cobranding;

public class BrandDimension {

    private final int width;
    private final int height;

    public BrandDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BrandDimension d && d.width == width && d.height == height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    /** As used in an HTML sizes attribute, e.g. "32x32". */
    @Override
    public String toString() {
        return width + "x" + height;
    }
}
