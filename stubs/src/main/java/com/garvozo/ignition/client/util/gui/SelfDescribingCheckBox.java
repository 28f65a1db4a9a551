// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox (not in the repository).
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;

import javax.swing.JCheckBox;

/** A check box whose text tells its state ("true" / "false"), kept in step as it is toggled. */
public class SelfDescribingCheckBox extends JCheckBox {
    public SelfDescribingCheckBox() {
        this(false);
    }

    public SelfDescribingCheckBox(boolean selected) {
        super();
        addItemListener(e -> describe());
        setSelected(selected);
        describe();
    }

    private void describe() {
        setText(BundleUtil.i18n(isSelected() ? "words.true" : "words.false"));
    }
}
