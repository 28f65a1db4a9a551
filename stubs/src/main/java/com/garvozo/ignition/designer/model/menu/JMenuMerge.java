// Stand-in for the host platform's com.garvozo.ignition.designer.model.menu.JMenuMerge (not in the repository).
package com.garvozo.ignition.designer.model.menu;

import com.garvozo.ignition.common.BundleUtil;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/** Menu entries a module merges into the designer's menu of the same name, kept in order. */
public class JMenuMerge {
    private final String name;
    private final String text;
    private final List<Entry> entries = new ArrayList<>();
    private int nextOrder = 1000;

    private static final class Entry {
        final int order;
        final Object item; // Action, JMenuMerge, JCheckBoxMenuItem or null for a separator

        Entry(int order, Object item) {
            this.order = order;
            this.item = item;
        }
    }

    public JMenuMerge(String name) {
        this(name, name);
    }

    public JMenuMerge(String name, String textKey) {
        this.name = name;
        this.text = BundleUtil.i18n(textKey);
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    private void put(int order, Object item) {
        entries.add(new Entry(order, item));
        nextOrder = Math.max(nextOrder, order + 1);
    }

    public void add(Action action) {
        put(nextOrder, action);
    }

    public void add(int order, Action action) {
        put(order, action);
    }

    public void add(int order, JMenuMerge submenu) {
        put(order, submenu);
    }

    public void addCheckBox(Action action) {
        put(nextOrder, new JCheckBoxMenuItem(action));
    }

    public void addSeparator() {
        put(nextOrder, null);
    }

    /** Adds the entries, in order, to a menu. */
    public void mergeInto(JMenu menu) {
        entries.stream().sorted(Comparator.comparingInt(e -> e.order)).forEach(e -> {
            if (e.item == null) {
                menu.addSeparator();
            } else if (e.item instanceof Action) {
                menu.add((Action) e.item);
            } else if (e.item instanceof JCheckBoxMenuItem) {
                menu.add((JCheckBoxMenuItem) e.item);
            } else {
                JMenuMerge sub = (JMenuMerge) e.item;
                JMenu subMenu = new JMenu(sub.getText());
                subMenu.setName(sub.getName());
                sub.mergeInto(subMenu);
                menu.add(subMenu);
            }
        });
    }
}
