// Stand-in for the host platform's com.garvozo.ignition.designer.gui.IconUtil (not in the repository).
package com.garvozo.ignition.designer.gui;

import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Loads image icons from the class path, scaled to a size. */
public class IconUtil {
    private static final int DEFAULT_SIZE = 16;

    /** An icon from the designer's own images, by name; a blank one when there is no such image. */
    public static Icon getIcon(String name) {
        return getRootIconScaled("images/" + name + ".png", DEFAULT_SIZE);
    }

    /** An image from the class path root, scaled to a square of the given size. */
    public static Icon getRootIconScaled(String path, int size) {
        return scaled(IconUtil.class.getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path), size);
    }

    /** An image found beside the given class, scaled to a square of the given size. */
    public static Icon getRootIconScaled(Class<?> relativeTo, String name, int size) {
        return scaled(relativeTo.getResource(name), size);
    }

    static Icon scaled(URL url, int size) {
        if (url == null) {
            return new ImageIcon(new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB));
        }
        Image image = new ImageIcon(url).getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH);
        return new ImageIcon(image);
    }
}
