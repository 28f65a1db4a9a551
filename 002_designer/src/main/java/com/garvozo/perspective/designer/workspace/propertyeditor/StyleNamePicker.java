/*
 * Popup button that lets the user tick style names for a JSON document node whose value is a
 * string of style names. Each time the popup is built, the supplier is read afresh. The list
 * pre-ticks names already in the node's value, and every change of the ticks writes the whole
 * ticked set back to the node as one space-separated string.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.CheckBoxList;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JScrollPane;

import org.apache.commons.lang3.StringUtils;

public class StyleNamePicker extends AbstractJidePopupButton {

    private final Supplier<List<String>> styleNames;
    private final DocumentNode node;

    StyleNamePicker(DocumentNode node, Supplier<List<String>> styleNames) {
        super(JsonEditor.EXPANDED);
        setToolTipText("Browse Styles...");

        this.styleNames = styleNames;
        this.node = node;
    }

    @Override
    protected void initPopup(JidePopup popup) {
        // The supplier is called here rather than in the constructor, so each popup build lists
        // the names that exist at that moment.
        StyleNameList list = new StyleNameList(styleNames.get());

        popup.setContentPane(new JScrollPane(list));
        popup.setDefaultFocusComponent(list);
    }

    private class StyleNameList extends CheckBoxList {
        StyleNameList(List<String> styleNames) {
            super(styleNames.toArray());

            Object rawValue = node.getValue();
            if (rawValue instanceof String) {
                String styleString = (String) rawValue;
                // Splits on any run of spaces, tabs or commas; names not in the list, and node
                // values that are not strings, tick nothing.
                String[] selected = StringUtils.split(styleString, " \t,");
                for (String style : selected) {
                    int index = styleNames.indexOf(style);
                    if (index != -1)
                        getCheckBoxListSelectionModel().addSelectionInterval(index, index);
                }
            }

            // Registered only after pre-ticking, so loading the current value does not immediately
            // write it back to the node.
            getCheckBoxListSelectionModel().addListSelectionListener(e -> update.run());
        }

        private final Runnable update = EDTUtil.memoize(() -> {
            // Order follows the list, not the order the user typed: with names [a, b, c] and value
            // "c,a", ticking b writes "a b c".
            String styles = StringUtils.join(Arrays.asList(getCheckBoxListSelectedValues()), ' ');
            node.setValue(styles);
        });
    }
}
