// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.ItemSelectionPanel (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * A list of items on the left; the selected item's panel (made by the panel maker) on the right.
 * Fires a "selectedItem" property change when the selection changes.
 */
public class ItemSelectionPanel<T, P extends JComponent> extends JPanel {
    private final JPanel itemList = new JPanel();
    private final Map<T, JLabel> labels = new LinkedHashMap<>();
    private final Map<T, P> panels = new HashMap<>();
    private final HolderPanel<P> holder;
    private Function<T, P> panelMaker = t -> null;
    private boolean memoize;
    private T selectedItem;

    public ItemSelectionPanel() {
        super(new BorderLayout());
        itemList.setLayout(new BoxLayout(itemList, BoxLayout.Y_AXIS));
        JPanel left = new JPanel(new BorderLayout());
        left.add(itemList, BorderLayout.NORTH);
        add(new JScrollPane(left), BorderLayout.WEST);
        holder = createHolderPanel();
        add(holder, BorderLayout.CENTER);
    }

    protected HolderPanel<P> createHolderPanel() {
        return new HolderPanel<>();
    }

    /** Sets the label's text and look for an item; subclasses add an icon and the like. */
    protected void configureItemLabel(T item, JLabel label) {
        label.setText(String.valueOf(item));
    }

    public void addItemHeader(JComponent header) {
        itemList.add(header);
    }

    public void addItemFooter(JComponent footer) {
        itemList.add(Box.createVerticalStrut(8));
        itemList.add(footer);
    }

    public void addItem(T item) {
        JLabel label = new JLabel();
        label.setOpaque(true);
        label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        configureItemLabel(item, label);
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                setSelectedItem(item);
            }
        });
        labels.put(item, label);
        itemList.add(label);
        itemList.revalidate();
    }

    /** The maker builds the panel of an item; with memoize, each item's panel is built once and kept. */
    public void setPanelMaker(Function<T, P> panelMaker, boolean memoize) {
        this.panelMaker = panelMaker;
        this.memoize = memoize;
    }

    public T getSelectedItem() {
        return selectedItem;
    }

    public P getSelectedPanel() {
        return holder.getComponent();
    }

    public void setSelectedItem(T item) {
        if (item != null && !labels.containsKey(item)) {
            return;
        }
        T old = selectedItem;
        selectedItem = item;
        labels.forEach((t, label) -> label.setBackground(t.equals(item)
            ? UIManager.getColor("List.selectionBackground") : UIManager.getColor("Panel.background")));
        P panel = null;
        if (item != null) {
            panel = memoize ? panels.computeIfAbsent(item, panelMaker) : panelMaker.apply(item);
        }
        holder.setComponent(panel);
        firePropertyChange("selectedItem", old, item);
    }
}
