// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.MenuLike (not in the repository).
package com.garvozo.ignition.client.jsonedit;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** The part of a menu that insert-menu code fills: a JMenu or a JPopupMenu alike. */
public interface MenuLike {

    JMenuItem add(JMenuItem item);

    JMenuItem add(Action action);

    void addSeparator();

    static MenuLike of(JPopupMenu menu) {
        return new MenuLike() {
            @Override
            public JMenuItem add(JMenuItem item) {
                return menu.add(item);
            }

            @Override
            public JMenuItem add(Action action) {
                return menu.add(action);
            }

            @Override
            public void addSeparator() {
                menu.addSeparator();
            }
        };
    }

    static MenuLike of(JMenu menu) {
        return new MenuLike() {
            @Override
            public JMenuItem add(JMenuItem item) {
                return menu.add(item);
            }

            @Override
            public JMenuItem add(Action action) {
                return menu.add(action);
            }

            @Override
            public void addSeparator() {
                menu.addSeparator();
            }
        };
    }
}
