/*
 * Shows one component in the palette as a small JTree. The root row is the component's first
 * palette entry, and any further entries hang under it as variant rows that start collapsed.
 * Moving the mouse picks the closest row and loads that entry's label, tooltip text and thumbnail
 * into one shared PaletteTooltip, whose location stays pinned while the pointer stays on the same
 * row. Dragging a selected row exports the component id and that entry's variant id as a palette
 * drop object. A custom renderer draws every row with the component's icon and shows a variant
 * count on the root.
 */
package com.garvozo.perspective.designer.workspace.palette.list;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.designer.gui.DragInitiatorListener;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.PaletteEntry;
import com.garvozo.perspective.designer.model.DropObject;
import com.garvozo.perspective.designer.workspace.palette.util.PaletteTooltipUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.plaf.synth.SynthTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

public class PaletteItem extends JTree {

    private final ComponentDescriptor component;
    private final PaletteTooltip tip;
    /**
     * Holds the point where the current tooltip was first placed. It is cleared when the mouse
     * leaves, so the next tooltip is placed fresh.
     */
    private Point lastTooltipPoint;
    /**
     * Stays null when the descriptor has no icon, so the rows then show text only.
     */
    private Icon icon;

    PaletteItem(ComponentDescriptor component) {
        setLayout(new MigLayout("ins 0, fillx"));
        this.component = component;

        tip = new PaletteTooltip();
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        // The anonymous UI keeps Synth tree painting but draws no connecting lines between the
        // root and its variant rows.
        setUI(new SynthTreeUI() {
            /**
             * Suppresses horizontal tree lines.
             */
            protected void paintHorizontalLine(Graphics g, JComponent c,
                                               int y, int left, int right) {
            }

            /**
             * Suppresses vertical tree lines.
             */
            protected void paintVerticalLine(Graphics g, JComponent c,
                                             int x, int top, int bottom) {
            }
        });

        component.getIcon().ifPresent(value -> icon = value);

        setFocusable(false);
        // The entries are copied into a new list. The descriptor needs at least one entry, because
        // get(0) on an empty list throws IndexOutOfBoundsException.
        List<PaletteEntry> entries = new ArrayList<>(component.paletteEntries());
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(entries.get(0));
        // Entries after the first become direct children, so a descriptor with three entries gives
        // a root plus two leaf rows.
        if (entries.size() > 1) {
            entries.stream()
                    .skip(1)
                    .forEach(entry -> root.add(new DefaultMutableTreeNode(entry)));
        }

        DefaultTreeModel treeModel = new DefaultTreeModel(root);

        setModel(treeModel);
        // Row 0 is the root, so the tree starts with its variants hidden until the user expands
        // it.
        collapseRow(0);

        setCellRenderer(new CellRenderer());
        // With single selection, createTransferable reads exactly one path and so exports exactly
        // one entry.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        addMouseMotionListener(new ItemMouseMotionListener());

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                lastTooltipPoint = null;
            }
        });

        setTransferHandler(new PaletteItemTransferHandler());
        DragInitiatorListener.install(this);
    }

    @Override
    public PaletteTooltip createToolTip() {
        // The same tooltip instance is reused for every row. Its thumbnail and text therefore
        // reflect the last row the mouse moved over.
        tip.setComponent(this);
        return tip;
    }

    @Override
    public Point getToolTipLocation(MouseEvent event) {
        Point p = event.getPoint();

        // While the pointer stays on the row where the tooltip first appeared, the old anchor
        // point is reused so the tooltip does not follow the mouse. For example, moving from y=5
        // to y=12 within the root row keeps the anchor at y=5. Reaching another row falls through
        // and stores the new point as the anchor.
        if (lastTooltipPoint != null) {
            int prev = getClosestRowForLocation(lastTooltipPoint.x, lastTooltipPoint.y);
            int curr = getClosestRowForLocation(p.x, p.y);

            if (prev == curr) {
                return PaletteTooltipUtil.getAdjustedTooltipLocation(lastTooltipPoint, event.getLocationOnScreen(), tip, getToolTipText());
            }
        }

        lastTooltipPoint = new Point(p.x, p.y);
        return PaletteTooltipUtil.getAdjustedTooltipLocation(p, event.getLocationOnScreen(), tip, getToolTipText());
    }

    private class ItemMouseMotionListener extends MouseMotionAdapter {
        @Override
        public void mouseMoved(MouseEvent e) {
            // The closest path is the nearest row rather than only the row under the pointer, so a
            // point between or below rows still maps to an entry.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) getClosestPathForLocation(e.getX(), e.getY()).getLastPathComponent();
            PaletteEntry entry = (PaletteEntry) node.getUserObject();
            // The thumbnail is only replaced when this entry has one, while the text is set on
            // every move.
            entry.getThumbnail().ifPresent(tip::setThumbnail);
            setToolTipText(String.format("%s - %s", entry.getLabel(), entry.getTooltip()));
        }
    }

    /**
     * One panel stamps every row. Each call resets the label text, icon, colors and counter for
     * the row being drawn, so nothing carries over from the previous row.
     */
    private class CellRenderer extends JPanel implements TreeCellRenderer {

        final JLabel mainLabel;
        final JLabel variantCounter;

        CellRenderer() {
            setLayout(new MigLayout("ins 0"));
            setBackground(IgnitionLookAndFeel.Colors.Base000);

            mainLabel = new JLabel();
            mainLabel.setIconTextGap(8);
            variantCounter = new JLabel();

            add(mainLabel);
            add(variantCounter);

            setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        }

        /**
         * Only an InteractiveSvgIcon offers a disabled form, so any other icon is returned
         * unchanged even when the item is disabled.
         */
        public Icon getIconInternal() {
            if (icon instanceof InteractiveSvgIcon && !PaletteItem.this.isEnabled()) {
                return ((InteractiveSvgIcon) icon).getDisabled();
            } else {
                return icon;
            }
        }

        @Override
        public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean sel,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus
        ) {
            PaletteEntry entry = (PaletteEntry) ((DefaultMutableTreeNode) value).getUserObject();
            Color foreground = IgnitionLookAndFeel.Colors.Base900;
            // Disabled takes priority over selected, so a selected row in preview mode still draws
            // in the disabled color.
            if (!tree.isEnabled()) {
                foreground = IgnitionLookAndFeel.Colors.DisabledForeground;
            } else if (sel) {
                foreground = IgnitionLookAndFeel.Colors.Base000;
            }
            mainLabel.setForeground(foreground);
            mainLabel.setText(entry.getLabel());
            Icon rendererIcon = getIconInternal();
            if (rendererIcon instanceof InteractiveSvgIcon && sel) {
                rendererIcon = ((InteractiveSvgIcon) rendererIcon).getSelected();
            }
            mainLabel.setIcon(rendererIcon);

            // Only the root is non-leaf, and only when variants exist. With four entries the root
            // shows "(3)", the number of its child rows, and every other row gets an empty
            // counter.
            if (component.paletteEntries().size() > 1 && !leaf) {
                variantCounter.setForeground(sel ? IgnitionLookAndFeel.Colors.Base000
                        : IgnitionLookAndFeel.Colors.DisabledForeground);
                variantCounter.setText("(" + (component.paletteEntries().size() - 1) + ")");
            } else {
                variantCounter.setText("");
            }
            // Selection is shown by the panel background, and the foregrounds chosen above
            // contrast with it.
            setBackground(sel ? IgnitionLookAndFeel.Colors.Primary : IgnitionLookAndFeel.Colors.Base000);
            return this;
        }
    }

    public ComponentDescriptor getComponentDescriptor() {
        return component;
    }

    /**
     * Returns the entry of the selected row, whether root or variant, or null when nothing is
     * selected.
     */
    public PaletteEntry getSelectedEntry() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
        if (node != null) {
            return (PaletteEntry) node.getUserObject();
        } else {
            return null;
        }
    }

    /**
     * A simple TransferHandler that only supports exporting data and only supports copy operations.
     */
    private class PaletteItemTransferHandler extends TransferHandler {

        /**
         * Palette items never accept drops through either import check.
         */
        @Override
        public boolean canImport(TransferSupport support) {
            return false;
        }

        @Override
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            return false;
        }

        @Override
        public int getSourceActions(JComponent c) {
            return COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // Returning null when nothing is selected means the drag produces no transfer.
            if (getSelectionModel().getSelectionPath() == null) {
                return null;
            }
            Object o = getSelectionModel().getSelectionPath().getLastPathComponent();
            PaletteEntry entry = (PaletteEntry) ((DefaultMutableTreeNode) o).getUserObject();

            // The payload carries only ids: the component id and the selected entry's variant id,
            // packed as a JSON object under the PALETTE_ITEM drop type.
            return DropObject.createTransferable(
                    DropObject.PALETTE_ITEM,
                    JsonUtilities.asJsonObject(
                            "componentId", component.id(),
                            "variantId", entry.getVariantId()
                    )
            );
        }
    }
}
