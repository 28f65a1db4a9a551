// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper (not in the repository).
package com.garvozo.ignition.client.util.gui.popup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Supplier;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/** Shows a popup menu under a component when it is clicked. */
public class JPopupMenuHelper {
    private final JComponent owner;
    private final Supplier<JPopupMenu> maker;
    private boolean memoizePopup = true;
    private PopupLocation location = PopupLocation.UnderneathLeftAlign;
    private JPopupMenu popup;

    public JPopupMenuHelper(JComponent owner, Supplier<JPopupMenu> maker) {
        this.owner = owner;
        this.maker = maker;
    }

    /** Shows the given popup under the component on each click. */
    public static void bind(JComponent owner, JPopupMenu popup) {
        new JPopupMenuHelper(owner, () -> popup).bind();
    }

    /** With memoize off, the popup is made anew on every open. */
    public void setMemoizePopup(boolean memoizePopup) {
        this.memoizePopup = memoizePopup;
    }

    public void setLocation(PopupLocation location) {
        this.location = location;
    }

    public void bind() {
        owner.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (owner.isEnabled()) {
                    show();
                }
            }
        });
    }

    private void show() {
        if (popup == null || !memoizePopup) {
            popup = maker.get();
        }
        int x = location == PopupLocation.UnderneathRightAlign
            ? owner.getWidth() - popup.getPreferredSize().width : 0;
        popup.show(owner, x, owner.getHeight());
    }
}
