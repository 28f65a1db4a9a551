/*
 * Shows one palette category as a collapsible pane holding a grid of MainEntryComponentTiles, and
 * inserts a shared VariantPanel under a tile's row when that tile's expand toggle is switched on.
 * FlexLayout works out the column count from the width of this pane's parent. Its
 * preferredLayoutSize also finds the row that holds the expanded tile and stores it as subRow,
 * along with maxCols. layoutContainer then uses those two values to push later rows down and to
 * place the variant panel. Main tiles join a ButtonGroup supplied by the caller, so selection is
 * exclusive across every category that shares the group.
 */
package com.garvozo.perspective.designer.workspace.palette.tile;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.designer.gui.DefaultCollapsiblePane;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.designer.workspace.palette.Previewable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.apache.commons.lang3.StringUtils;

public class TileCategoryView extends DefaultCollapsiblePane implements Previewable {

    /**
     * The size of the gap between tiles.
     */
    private static final int GAP_SIZE = 4;

    /**
     * The width and height of each component tile.
     */
    private static final int TILE_WIDTH = 80;
    private static final int TILE_HEIGHT = 92;

    private final ButtonGroup buttonGroup;

    private final List<ComponentTile> tiles;

    /**
     * One panel is reused for every expand toggle in the category and is refilled with the chosen
     * tile's variants each time.
     */
    private final VariantPanel subVariantPanel;

    private final JPanel view;

    public TileCategoryView(List<ComponentDescriptor> components, ButtonGroup group, String category){
        super(StringUtils.capitalize(category));
        buttonGroup = group;
        tiles = new ArrayList<>();
        subVariantPanel = new VariantPanel();

        setTitlePaneOpaque(true);
        setBackground(IgnitionLookAndFeel.Colors.Base100);

        view = new JPanel(new FlexLayout());
        view.setBackground(IgnitionLookAndFeel.Colors.Base000);
        view.setBorder(BorderFactory.createEmptyBorder(GAP_SIZE, GAP_SIZE, GAP_SIZE, GAP_SIZE));

        // Descriptors without palette entries are dropped, because MainEntryComponentTile reads
        // the first entry.
        components.stream()
            .filter(e -> !e.paletteEntries().isEmpty())
            .forEach(descriptor -> {
                MainEntryComponentTile item = new MainEntryComponentTile(descriptor);
                List<ComponentTile> variantList = item.getTiles();
                JToggleButton expand = item.getExpandButton();

                if (expand != null) {
                    // Every toggle first empties the panel. Turning a toggle on fills the panel
                    // and adds it to the view; turning it off clears that tile's variant selection
                    // and removes the panel. Revalidating then reruns FlexLayout with the new
                    // subRow.
                    expand.addItemListener(e -> {
                        subVariantPanel.clearTiles();
                        if(e.getStateChange() == ItemEvent.SELECTED && variantList != null && !variantList.isEmpty()) {
                            subVariantPanel.setCurrentSelectedTile(item);
                            subVariantPanel.setTiles(variantList);
                            view.add(subVariantPanel);
                        }
                        else {
                            item.clearVariantSelection();
                            view.remove(subVariantPanel);
                        }
                        view.revalidate();
                        view.repaint();
                    });
                }

                // The string constraint has no effect, since FlexLayout's addLayoutComponent
                // ignores it and sizes every tile itself.
                view.add(item, "w 80!, h 92!");
                tiles.add(item);
                buttonGroup.add(item);
            });
        setContentPane(view);
    }

    @Override
    public void setPreview(boolean preview) {
        // Only main tiles are disabled; variant tiles keep their state.
        tiles.forEach(tile -> tile.setEnabled(!preview));
    }

    private class FlexLayout implements LayoutManager {

        /**
         * The grid row under which the variant panel is inserted, or -1 when no expanded tile was
         * found.
         */
        private int subRow = -1;
        private int maxCols = -1;

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container target) {
            int height = 0;
            Insets insets = ((JPanel) target).getBorder().getBorderInsets(target);
            int offsetWidth = TILE_WIDTH + GAP_SIZE;
            // The column count uses the parent's width. When fewer than one tile fits, both the
            // size and the later layout are skipped.
            int maxCols = TileCategoryView.this.getParent().getWidth() / offsetWidth;
            if(maxCols <= 0) {
                return new Dimension(0, 0);
            }
            // This is the same rule that allows a last column without a trailing gap. A width of
            // 248 gives 248 / 84 = 2 remainder 80, so 3 columns.
            if (TileCategoryView.this.getParent().getWidth() % offsetWidth == TILE_WIDTH) {
                maxCols++;
            }

            int numRows = 1;
            // On the first pass, before the view has a width, only the insets count toward the
            // height.
            if (target.getWidth() != 0) {
                numRows = (int) Math.ceil(tiles.size() / (double) maxCols);
                height = numRows * TILE_HEIGHT;
            }

            subRow = -1;
            int entryIndex = -1;
            MainEntryComponentTile selectedTile = subVariantPanel.getCurrentSelectedTile();
            if(selectedTile != null) {
                // The expanded tile is found by comparing labels, so the first tile with an equal
                // label is the one chosen. With 3 columns, index 5 gives subRow 1.
                for(int i = 0; i < tiles.size(); i++) {
                    String mainEntry = tiles.get(i).getEntry().getLabel();
                    String selected = selectedTile.getEntry().getLabel();
                    List<ComponentTile> subvariants = selectedTile.getTiles();
                    if(selected.equals(mainEntry) && subvariants != null && !subvariants.isEmpty()) {
                        entryIndex = i;
                        break;
                    }
                }
                if(entryIndex >= 0) {
                    subRow = entryIndex / maxCols;
                }
            }
            if(subRow >= 0 && !subVariantPanel.getTiles().isEmpty()) {
                // The inserted panel adds its own preferred height plus one gap below it.
                height += subVariantPanel.getPreferredSize().height + GAP_SIZE;
            }
            int finalHeight = height + insets.bottom + insets.top;
            // When the panel sits under the last row, one extra gap is added beneath it.
            if(subRow == numRows - 1 && !subVariantPanel.getTiles().isEmpty() && subVariantPanel.getPreferredSize().height > 0) {
                finalHeight += GAP_SIZE;
            }
            if (numRows > 1) {
                finalHeight += (numRows - 1) * GAP_SIZE;
            }
            this.maxCols = maxCols;
            return new Dimension(target.getWidth(), finalHeight);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(0, 0);
        }

        @Override
        public void layoutContainer(Container parent) {
            if(maxCols <= 0) {
                return;
            }
            Insets insets = ((JPanel) parent).getBorder().getBorderInsets(parent);
            int col = 0, row = 0;
            for (ComponentTile tile : tiles) {
                int offset = 0;
                if (col > maxCols - 1) {
                    col = 0;
                    row++;
                }
                // Each row below the expanded row moves down by the panel's height plus a gap.
                if(subRow >= 0 && row > subRow) {
                    offset = subVariantPanel.getPreferredSize().height + GAP_SIZE;
                }
                int x = col * TILE_WIDTH + insets.left + col * GAP_SIZE;
                int y = row * TILE_HEIGHT + insets.top + row * GAP_SIZE + offset;

                if (maxCols == 1) {
                    int parentWidth = TileCategoryView.this.getParent().getWidth();
                    if(parentWidth > TILE_WIDTH) {
                        x = (parentWidth - TILE_WIDTH) / 2;
                    }
                }
                tile.setBounds(x, y, TILE_WIDTH, TILE_HEIGHT);
                col++;
            }
            // The panel starts at the top of row subRow + 1 at x = 0, using its preferred width,
            // which follows the width it tracks from its ancestors.
            if(!subVariantPanel.getTiles().isEmpty()) {
                final Dimension pref = subVariantPanel.getPreferredSize();
                subVariantPanel.setBounds(0, (subRow + 1) * TILE_HEIGHT + insets.top + (subRow + 1) * GAP_SIZE, pref.width, !subVariantPanel.getVariants().isEmpty() ? pref.height : 0);
            }
            else {
                subVariantPanel.setBounds(0,0,0,0);
            }
        }
    }
}
