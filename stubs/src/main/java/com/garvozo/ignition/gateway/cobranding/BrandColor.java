// Stand-in for the host platform's com.garvozo.ignition.gateway.cobranding.BrandColor (not in the repository).
package com.garvozo.ignition.gateway.cobranding;

public class BrandColor {

    private final String hex;

    private BrandColor(String hex) {
        this.hex = hex;
    }

    /** Accepts "#rgb" or "#rrggbb" (the "#" may be left out); anything else is rejected. */
    public static BrandColor parseColor(String text) {
        String hex = text == null ? "" : text.trim();
        if (!hex.startsWith("#")) {
            hex = "#" + hex;
        }
        if (!hex.matches("#([0-9a-fA-F]{3}|[0-9a-fA-F]{6})")) {
            throw new IllegalArgumentException("Not a color: " + text);
        }
        return new BrandColor(hex.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BrandColor c && c.hex.equals(hex);
    }

    @Override
    public int hashCode() {
        return hex.hashCode();
    }

    @Override
    public String toString() {
        return hex;
    }
}
