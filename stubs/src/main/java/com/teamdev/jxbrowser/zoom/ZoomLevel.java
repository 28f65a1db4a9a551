// Stand-in for JxBrowser's com.teamdev.jxbrowser.zoom.ZoomLevel (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.zoom;

public final class ZoomLevel {
    public static final ZoomLevel P_100 = new ZoomLevel(1.0);

    private final double value;

    private ZoomLevel(double value) {
        this.value = value;
    }

    public static ZoomLevel of(double value) {
        return new ZoomLevel(value);
    }

    public double value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZoomLevel && Double.compare(value, ((ZoomLevel) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return Math.round(value * 100) + "%";
    }
}
