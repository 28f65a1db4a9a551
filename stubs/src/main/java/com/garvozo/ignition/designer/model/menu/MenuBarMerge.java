// Stand-in for the host platform's com.garvozo.ignition.designer.model.menu.MenuBarMerge (not in the repository).
package com.garvozo.ignition.designer.model.menu;

import java.util.Map;
import java.util.TreeMap;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/** A module's additions to the designer's menu bar: menus merged by name into the bar's own. */
public class MenuBarMerge {
    private final String moduleId;
    private final Map<Integer, JMenuMerge> menus = new TreeMap<>();
    private int nextOrder = 1000;

    public MenuBarMerge(String moduleId) {
        this.moduleId = moduleId;
    }

    public void add(JMenuMerge menu) {
        add(nextOrder, menu);
    }

    public void add(int order, JMenuMerge menu) {
        menus.put(order, menu);
        nextOrder = Math.max(nextOrder, order + 1);
    }

    /** Merges each menu into the bar's menu of the same name, creating the menu when absent. */
    public void install(JMenuBar bar) {
        for (JMenuMerge merge : menus.values()) {
            JMenu target = null;
            for (int i = 0; i < bar.getMenuCount(); i++) {
                JMenu m = bar.getMenu(i);
                if (m != null && merge.getName().equals(m.getName())) {
                    target = m;
                    break;
                }
            }
            if (target == null) {
                target = new JMenu(merge.getText());
                target.setName(merge.getName());
                bar.add(target);
            }
            merge.mergeInto(target);
        }
    }
}
