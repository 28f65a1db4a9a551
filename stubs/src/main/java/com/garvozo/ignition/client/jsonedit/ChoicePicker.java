// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.ChoicePicker (not in the repository).
package com.garvozo.ignition.client.jsonedit;

import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Button that offers named choices in a popup menu; picking one writes its JSON into the node.
 * The choices may still be loading when the button is clicked.
 */
public class ChoicePicker extends JButton {
    private final DocumentNode node;
    private final CompletableFuture<Map<String, JsonElement>> choices;

    public ChoicePicker(DocumentNode node, CompletableFuture<Map<String, JsonElement>> choices) {
        super(JsonEditor.EXPANDED);
        this.node = node;
        this.choices = choices;
        setFocusable(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setToolTipText("Choose...");
        addActionListener(e -> createMenu().show(this, 0, getHeight()));
    }

    /** The menu of choices, or a disabled entry while they load or if loading failed. */
    protected JPopupMenu createMenu() {
        JPopupMenu menu = new JPopupMenu();
        if (!choices.isDone()) {
            menu.add(disabled("Loading..."));
            return menu;
        }
        Map<String, JsonElement> map;
        try {
            map = choices.getNow(Collections.emptyMap());
        } catch (RuntimeException e) {
            menu.add(disabled("Unavailable"));
            return menu;
        }
        if (map == null || map.isEmpty()) {
            menu.add(disabled("No choices"));
        } else {
            map.forEach((name, value) -> {
                JMenuItem item = new JMenuItem(name);
                item.addActionListener(e -> node.setValueJson(value == null ? null : value.deepCopy()));
                menu.add(item);
            });
        }
        return menu;
    }

    private static JMenuItem disabled(String text) {
        JMenuItem item = new JMenuItem(text);
        item.setEnabled(false);
        return item;
    }
}
