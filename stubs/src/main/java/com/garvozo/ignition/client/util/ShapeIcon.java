// Stand-in for the host platform's com.garvozo.ignition.client.util.ShapeIcon (not in the repository).
package com.garvozo.ignition.client.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.function.Supplier;

import javax.swing.Icon;

/** An icon that fills a vector shape, in its own colour or, when that is null, the component's foreground. */
public class ShapeIcon implements Icon {
    private final Shape shape;
    private final Color color;
    private final int width;
    private final int height;

    public ShapeIcon(Shape shape, Color color, int width, int height) {
        this.shape = shape;
        this.color = color;
        this.width = width;
        this.height = height;
    }

    public ShapeIcon(Supplier<? extends Shape> shape, Color color, int width, int height) {
        this(shape.get(), color, width, height);
    }

    /** A closed polygon from SVG "points" text: x y pairs separated by spaces or commas. */
    public static Path2D fromSvgPolygon(String points) {
        String[] numbers = points.trim().split("[\\s,]+");
        Path2D path = new Path2D.Double();
        for (int i = 0; i + 1 < numbers.length; i += 2) {
            double x = Double.parseDouble(numbers[i]);
            double y = Double.parseDouble(numbers[i + 1]);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.closePath();
        return path;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color != null ? color : c != null ? c.getForeground() : Color.BLACK);
            g2.translate(x, y);
            g2.fill(shape);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
