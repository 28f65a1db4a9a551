// Stand-in for the host platform's com.garvozo.ignition.client.icons.SvgIconUtil (not in the repository).
package com.garvozo.ignition.client.icons;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Icons drawn from the platform's SVG icon set; the stand-in has no SVG renderer, so each is a blank 16 pixel icon. */
public class SvgIconUtil {
    private static final int SIZE = 16;

    public static Icon getIcon(String name) {
        return getIcon(name, SIZE, SIZE);
    }

    public static Icon getIcon(String name, int width, int height) {
        ImageIcon icon = new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
        icon.setDescription(name);
        return icon;
    }
}
