// Stand-in for the host platform's com.garvozo.ignition.client.icons.InteractiveVectorIcon (not in the repository).
package com.garvozo.ignition.client.icons;

import java.awt.Color;
import java.awt.geom.Path2D;
import javax.swing.Icon;

public class InteractiveVectorIcon extends VectorIcon implements InteractiveIcon {

    public InteractiveVectorIcon(String name, Path2D path, Color color) {
        super(name, path, color);
    }

    /** The icon in its normal state. */
    public Icon getIcon() {
        return this;
    }

    @Override
    public Icon getSelected() {
        return withColor(Color.WHITE);
    }

    @Override
    public Icon getDisabled() {
        return withColor(Color.GRAY);
    }
}
