// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon (not in the repository).
package com.garvozo.ignition.designer.navtree.icon;

import com.garvozo.ignition.client.icons.InteractiveIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.io.InputStream;

import javax.swing.Icon;

/**
 * A 16 pixel icon read from an SVG file on the class path, with faded variants for disabled rows.
 * The stand-in does not render SVG: it paints nothing, but keeps the path and the variants.
 */
public class InteractiveSvgIcon implements InteractiveIcon {
    private static final int SIZE = 16;

    private final String path;
    private final float alpha;

    private InteractiveSvgIcon(String path, float alpha) {
        this.path = path;
        this.alpha = alpha;
    }

    public static InteractiveSvgIcon createIcon(String path) {
        return new InteractiveSvgIcon(path, 1f);
    }

    /** True when the path names an SVG file present on the class path. */
    public static boolean isValidFile(String path) {
        if (path == null || !path.toLowerCase().endsWith(".svg")) {
            return false;
        }
        try (InputStream in = InteractiveSvgIcon.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path)) {
            return in != null;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Override
    public Icon getSelected() {
        return this;
    }

    @Override
    public InteractiveSvgIcon getDisabled() {
        return new InteractiveSvgIcon(path, alpha * 0.4f);
    }

    public Icon getFocused() {
        return this;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
