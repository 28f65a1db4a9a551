/*
 * Builds the tile for a component descriptor. The first palette entry becomes this tile, and when
 * the descriptor has more entries, each extra one becomes a variant tile. A descriptor with
 * variants also gets a caption slot holding a "(n)" count and an expand toggle; the surrounding
 * view watches that toggle to show the variant tiles. The variants share their own ButtonGroup, so
 * only one variant is selected at a time. This tile and every variant tile are drag sources whose
 * transfer handler exports the descriptor id together with the dragged entry's variant id.
 */
package com.garvozo.perspective.designer.workspace.palette.tile;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.designer.gui.DragInitiatorListener;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.designer.model.DropObject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.TransferHandler;

import net.miginfocom.swing.MigLayout;

public class MainEntryComponentTile extends ComponentTile {

    private final ComponentDescriptor component;
    /**
     * variants, expand and label stay null when the descriptor has a single entry, so callers must
     * check for null.
     */
    private List<ComponentTile> variants;
    private final ButtonGroup group = new ButtonGroup();
    private JToggleButton expand;
    private JLabel label;

    public MainEntryComponentTile(ComponentDescriptor component) {
        // The entries are copied into a list so the first one can be taken by index; an empty
        // entry collection would fail here, so callers pass only descriptors that have entries.
        super(new ArrayList<>(component.paletteEntries()).get(0));
        this.component = component;

        if (component.paletteEntries().size() > 1) {
            // skip(1) leaves out the first entry, because this tile already represents it.
            variants = component.paletteEntries().stream().skip(1).map(entry -> {
                ComponentTile tile = new ComponentTile(entry);
                tile.setTransferHandler(new PaletteItemTransferHandler());
                DragInitiatorListener.install(tile);
                tile.setBackground(IgnitionLookAndFeel.Colors.Base300);
                group.add(tile);
                return tile;
            }).collect(Collectors.toList());

            // Resets the caption to the plain label, which drops the HTML wrapping and overflow
            // handling done by the superclass.
            setLabelText(this.getEntry().getLabel());

            JPanel wrapper = new JPanel(new MigLayout("ins 0"));
            wrapper.setOpaque(false);

            JPanel textWrapper = new JPanel(new MigLayout("ins 0"));
            textWrapper.setOpaque(false);
            // Counts only the variants, so a descriptor with 4 entries shows "(3)".
            label = new JLabel("(" + variants.size() + ")");
            label.setForeground(IgnitionLookAndFeel.Colors.DisabledForeground);

            textWrapper.add(label, "pushx, al right");
            wrapper.add(textWrapper, "w (100%+pref)/2");

            expand = new JToggleButton(VectorIcons.get("carat-down"));
            expand.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            expand.setBackground(IgnitionLookAndFeel.Colors.Base000);
            expand.setBorderPainted(false);
            expand.setFocusPainted(false);
            // The arrow points up while expanded, and it turns Base000 while this tile is selected
            // so it stays visible on the primary fill.
            expand.addItemListener(e -> {
                VectorIcon icon = VectorIcons.get(expand.isSelected() ? "carat-up" : "carat-down",
                    isSelected() ? IgnitionLookAndFeel.Colors.Base000 : IgnitionLookAndFeel.Colors.IconDefault);
                expand.setIcon(icon);
            });

            wrapper.add(expand, "w 16, h 16");
            this.setCaptionComponent(wrapper, "pushx, growx");
        }

        setTransferHandler(new PaletteItemTransferHandler());
        DragInitiatorListener.install(this);
    }


    @Override
    public void onSelectionChange(ItemEvent e) {
        if (label != null) {
            label.setForeground(e.getStateChange() == ItemEvent.SELECTED ? IgnitionLookAndFeel.Colors.Base000 :
                IgnitionLookAndFeel.Colors.DisabledForeground);
        }
        if (expand != null) {
            VectorIcon icon = VectorIcons.get(expand.isSelected() ? "carat-up" : "carat-down",
                e.getStateChange() == ItemEvent.SELECTED ? IgnitionLookAndFeel.Colors.Base000 : IgnitionLookAndFeel.Colors.IconDefault);
            expand.setIcon(icon);
        }
    }

    public JToggleButton getExpandButton() {
        return expand;
    }

    public ComponentDescriptor getComponent() {
        return component;
    }

    public List<ComponentTile> getTiles() {
        return variants;
    }

    public void clearVariantSelection() {
        group.clearSelection();
    }

    /**
     * Counts from the descriptor, so it gives 0 for a single-entry component even though getTiles
     * returns null in that case.
     */
    public int getVariantSize() {
        return component.paletteEntries().size() - 1;
    }


    /**
     * Export-only handler: it refuses every import and offers only copy.
     */
    private class PaletteItemTransferHandler extends TransferHandler {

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
            return TransferHandler.COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // The variant id comes from whichever tile was dragged, while the component id always
            // comes from this main tile's descriptor.
            String variantId = ((ComponentTile) c).getEntry().getVariantId();

            return DropObject.createTransferable(DropObject.PALETTE_ITEM, JsonUtilities.asJsonObject(
                "componentId", component.id(),
                "variantId", variantId
            ));
        }
    }
}
