/*
 * A Swing toggle button tied to one enum constant, which getOption hands back unchanged.
 */
package com.garvozo.perspective.designer.styles;

import javax.swing.JToggleButton;

public class OptionButton<T extends Enum<T>> extends JToggleButton {

    private final T option;

    public OptionButton(T option) {
        this.option = option;
    }

    public T getOption() {
        return option;
    }
}
