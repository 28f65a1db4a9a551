package com.garvozo.perspective.designer.workspace.palette;

import static com.garvozo.ignition.client.IgnitionLookAndFeel.Colors.Base000;
import static com.garvozo.ignition.client.IgnitionLookAndFeel.Colors.Base900;
import static com.garvozo.ignition.client.IgnitionLookAndFeel.Colors.DisabledForeground;
import static com.garvozo.ignition.client.IgnitionLookAndFeel.Colors.Primary;
import static org.apache.commons.lang3.StringUtils.capitalize;

import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.designer.gui.DragInitiatorListener;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.PaletteEntry;
import com.garvozo.perspective.designer.model.DropObject;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.palette.list.PaletteTooltip;
import com.garvozo.perspective.designer.workspace.palette.tile.ComponentTile;
import com.garvozo.perspective.designer.workspace.palette.tile.ComponentTilePanel;
import com.garvozo.perspective.designer.workspace.palette.util.PaletteTooltipUtil;
import com.jidesoft.filter.Filter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;

import net.miginfocom.swing.MigLayout;

/**
 * The filterable palette allows component types to be searched and chosen for
 * creation in a view. Content in the palette can be presented in either a list of components
 * or a tile view of each component type.
 */
public class FilterablePalette extends HolderPanel<JPanel> implements Previewable {

    private final ViewWorkspace workspace;

    // Containers for the tile, list and empty views
    private final ComponentTilePanel tilePanel;
    private final JPanel listPanel;
    private final JList<FilteredPaletteEntry> searchList;
    private final JPanel emptyPanel;
    private final JLabel emptySearch;

    private final ButtonGroup group;
    private final PaletteTooltip tip;

    // Track items
    private List<ComponentDescriptor> components;
    private List<FilteredPaletteEntry> filteredEntries;

    // Toggles between tile and list views; 1 is the tile view, anything else the list view
    private int viewType;

    // Filter current status
    private boolean isFiltered = false;

    // Position/selection tracking management
    private Point lastTooltipPoint;
    private int lastSelection = -1;


    public FilterablePalette(List<ComponentDescriptor> components, ViewWorkspace workspace) {
        this.workspace = workspace;

        group = new ButtonGroup() {
            // Overridden to also remove component tools once a Selection is deselected.
            @Override
            public void setSelected(ButtonModel model, boolean selected) {
                // Any deselect request clears the whole group instead of only the given button,
                // and it also turns off the component tool in the open view.
                if (!selected) {
                    clearSelection();
                    deactivateComponentTool();
                } else {
                    // Selecting always goes through the normal group behavior, which deselects the
                    // previously selected tile.
                    super.setSelected(model, true);
                }
            }
        };

        this.components = components;

        setBackground(Base000);

        tip = new PaletteTooltip();

        tilePanel = new ComponentTilePanel(); // Tile view
        tilePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        tilePanel.setBackground(Base000);

        listPanel = new JPanel(new MigLayout("ins 0")); // List view - To hold the list
        // Custom list to track mouse events and render custom tooltips
        searchList = new JList<>() {
            @Override
            public JToolTip createToolTip() {
                tip.setComponent(searchList);
                return tip;
            }

            @Override
            public Point getToolTipLocation(MouseEvent event) {
                Point p = event.getPoint();
                // Once the pointer has entered a cell, the tooltip stays anchored at the first
                // point recorded in that cell, so it does not follow the mouse within the same
                // row.
                if (lastTooltipPoint != null) {
                    int prev = locationToIndex(lastTooltipPoint);
                    int curr = locationToIndex(p);
                    if (prev == curr) {
                        return PaletteTooltipUtil.getAdjustedTooltipLocation(
                                lastTooltipPoint, event.getLocationOnScreen(), tip, searchList.getToolTipText()
                        );
                    }
                }
                // A new anchor is recorded only when the pointer moves into a different cell, or
                // on the first call.
                lastTooltipPoint = new Point(p.x, p.y);
                return PaletteTooltipUtil.getAdjustedTooltipLocation(
                        p, event.getLocationOnScreen(), tip, searchList.getToolTipText()
                );
            }
        };

        searchList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        searchList.setModel(new DefaultListModel<>());

        // Register List for tooltip display
        ToolTipManager.sharedInstance().registerComponent(searchList);

        // Add custom cell rendering for List items
        searchList.setCellRenderer(new FilterListCellRenderer());
        // Add transfer handler so entries can be dragged out
        searchList.setTransferHandler(new Handler());
        // Add drag-drop handler
        DragInitiatorListener.install(searchList);

        // Selection listener -> activate the component tool when a list item is selected

        searchList.addListSelectionListener(e -> {
            int index = searchList.getSelectedIndex();
            // The bounds check skips the event fired while the selection is being cleared, when
            // getSelectedIndex is -1.
            if (index >= 0 && index < searchList.getModel().getSize()) {
                FilteredPaletteEntry entry = searchList.getModel().getElementAt(index);
                maybeActiveComponentTool(entry.componentId, entry.getVariantId());
            }
        });

        // Mouse motion listener -> sets tooltip text

        searchList.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int index = searchList.locationToIndex(e.getPoint());
                // locationToIndex returns -1 only for an empty list; on a non-empty list it
                // returns the nearest cell, so moving below the last row still shows that last
                // entry's tooltip.
                PaletteEntry entry = searchList.getModel().getElementAt(index).entry;

                // The thumbnail is only replaced when the entry has one, so an entry without a
                // thumbnail keeps whatever thumbnail the previous hover set on the shared tooltip.
                entry.getThumbnail().ifPresent(tip::setThumbnail);

                searchList.setToolTipText(String.format("%s - %s", entry.getLabel(), entry.getTooltip()));
            }
        });

        // Mouse listener -> deselect

        searchList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click that hits the already recorded index toggles it off. lastSelection is
                // only set by clicks and reset by rebuild, so a selection made from the keyboard
                // is not tracked here.
                int index = searchList.locationToIndex(e.getPoint());

                // Allow list item deselection
                if (index == lastSelection) {
                    lastSelection = -1;
                    clearSelection();
                    deactivateComponentTool();
                } else if (index >= 0) {
                    lastSelection = index;
                }
            }
        });

        // Add list to listPanel
        listPanel.add(searchList, "push, grow");

        emptyPanel = new JPanel(new MigLayout("ins 0")); // Empty View - To hold "no results" label
        emptyPanel.setBackground(Base000);
        emptySearch = new JLabel();
        emptyPanel.add(emptySearch, "push, ax 50%, ay 50%");
    }


    /**
     * Resets the filtered state and notifies listeners, mainly used to clear search filters.
     */
    public void clear() {
        // Like filter, clear fires only on a real state change. It does not rebuild the view or
        // restore the unfiltered list.
        if (isFiltered) {
            isFiltered = false;
            firePropertyChange("isFiltered", null, false);
        }
    }

    /**
     * Filters the components using the filter param:
     * If a component's main entry matches - display the component and all of its variants.
     * If the main entry does not match, but some variants do - show only the matching variants.
     *
     * This behavior ensures that parent components remain visible (provides a level of structure / hierarchy)
     * when searching for variants.
     *
     * @param filter a filter applied to entry labels to match filtered results.
     * @param searchText the string value that has been searched for.
     */
    public void filter(Filter<String> filter, String searchText) {
        // The result replaces filteredEntries, which rebuild reads, so filter must run before the
        // first rebuild or rebuild will find no list.
        filteredEntries = components.stream()
            .flatMap(component -> {
                // Clones the original palette entries list
                List<PaletteEntry> entries = new ArrayList<>(component.paletteEntries());
                // If, for some reason, a component does not have any displayable entries, return an empty stream,
                // which will effectively exclude this component from the search.
                if (entries.isEmpty()) return Stream.empty();

                // The first palette entry is treated as the component's main entry; the others are
                // its variants.
                PaletteEntry mainEntry = entries.get(0);

                // If the filter does not match a component's main entry label in palette, only filter the entry labels
                // both components and variants rely on.
                // If the filter matches, include all variants of the parent component, and the parent itself.
                Stream<PaletteEntry> entryStream;
                // isValueFiltered returns true for values the filter removes, so this branch runs
                // when the main label matches, and it keeps every entry of the component.
                if (!filter.isValueFiltered(mainEntry.getLabel())) {
                    entryStream = entries.stream();
                } else {
                    // Only when the main label fails to match are the variants tested one by one,
                    // so a component with no matching entry adds nothing.
                    entryStream = entries.stream().filter(x -> !filter.isValueFiltered(x.getLabel()));
                }

                // After filtering, converts the palette entries to a FilteredPaletteEntry, which provides
                // a few additional properties used for rendering lists and tiles.
                return entryStream.map(entry ->
                    new FilteredPaletteEntry(entry, component.id(), mainEntry.getLabel(), component.paletteCategory(), component.getIcon().orElse(null))
                );
            }).collect(Collectors.toList());

        // If this pipeline yielded entries to display, rebuild the UI, showing the results to the user.
        if (!filteredEntries.isEmpty()) {
            rebuild();
        } else {
            // Otherwise, show an empty panel, and syncs the message to match the user's search.
            emptySearch.setText("No results for \"" + searchText + "\"");
            setComponent(emptyPanel);
        }
        // The property change fires only on the move from unfiltered to filtered, not on each new
        // search.
        if (!isFiltered) {
            isFiltered = true;
            firePropertyChange("isFiltered", null, true);
        }
    }

    /**
     * @return whether the palette is currently configured to display a filtered state.
     */
    public boolean isFiltered() {
        return isFiltered;
    }

    /**
     * @param viewType set whether the palette will be displayed as a list or a tile set.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * @return the numeric constant corresponding to the type of view the palette is configured to render.
     */
    public int getViewType() {
        return viewType;
    }

    /**
     * Rebuilds the palette view based on the collected components, and view type specified.
     */
    public void rebuild() {
        // Check which view to render
        if (getViewType() == 1) {
            // Reset the group (maintain tile selection removal for view changes)
            Enumeration<AbstractButton> buttons = group.getElements();
            while (buttons.hasMoreElements()) {
                group.remove(buttons.nextElement());
            }

            List<ComponentTile> tiles = filteredEntries.stream().map(entry -> {
                FilteredComponentTile tile = new FilteredComponentTile(entry);
                // Only SELECTED events turn on the tool; deselection is handled by the overridden
                // group.
                tile.addItemListener(e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        maybeActiveComponentTool(entry.componentId, entry.getVariantId());
                    }
                });

                group.add(tile);
                // Each tile gets its own handler, so createTransferable can cast the dragged
                // component to FilteredComponentTile.
                tile.setTransferHandler(new Handler());
                DragInitiatorListener.install(tile);
                return tile;
            }).collect(Collectors.toList());

            tilePanel.clearTiles();
            tilePanel.setTiles(tiles);
            tilePanel.revalidate();
            tilePanel.repaint();

            setComponent(tilePanel);
        } else {
            // Update list using model
            DefaultListModel<FilteredPaletteEntry> model = ((DefaultListModel<FilteredPaletteEntry>)searchList.getModel());
            model.clear();
            // Refilling the model clears the list selection, so the component tool is also turned
            // off to stay in step.
            model.addAll(filteredEntries);
            lastSelection = -1;

            deactivateComponentTool();
            setComponent(listPanel);
        }
    }

    @Override
    public void setPreview(boolean preview) {
        if (getViewType() == 1) {
            // In tile view only the buttons still in the group are toggled, so tiles removed by
            // rebuild are not affected.
            for (AbstractButton buttons : Collections.list(group.getElements())) {
                buttons.setEnabled(!preview);
            }
        } else {
            searchList.setEnabled(!preview);
        }
    }

    public void setComponents(List<ComponentDescriptor> components) {
        this.components = components;
    }

    public void clearSelection() {
        // Only the selection of the current view is cleared; a change of view type before rebuild
        // leaves the other view's selection as it was.
        if (getViewType() == 1) group.clearSelection();
        else searchList.clearSelection();
    }

    private void maybeActiveComponentTool(String componentId, String variantId) {
        // If the active view editor is null, it means a view is currently not opened in the designer workspace.
        ViewResourceEditor activeViewEditor = workspace.getViewEditor();
        if (activeViewEditor == null) {
            return;
        }
        // getViewEditor is called a second time here, so the editor used may differ from the one
        // checked for null above.
        workspace.getViewEditor().getBridge().activateComponentTool(componentId, variantId);
    }
    private void deactivateComponentTool() {
        ViewResourceEditor viewEditor = workspace.getViewEditor();
        // An empty component id turns off the active component tool.
        if (viewEditor != null) viewEditor.getBridge().activateComponentTool("");
    }

    private static class FilterListCellRenderer extends JPanel implements ListCellRenderer<FilteredPaletteEntry> {

        private final JLabel mainLabel;
        private final JLabel secondaryLabel;

        FilterListCellRenderer() {
            // Insets are top 2, left 8, bottom 2, right 0, and there is no horizontal gap between
            // the main and secondary labels.
            setLayout(new MigLayout("ins 2 8 2 0, debug, gapx 0"));

            mainLabel = new JLabel();
            mainLabel.setIconTextGap(8);

            secondaryLabel = new JLabel();
            secondaryLabel.setForeground(DisabledForeground);

            add(mainLabel);
            add(secondaryLabel);

            setBackground(Base000);
        }

        @Override
        public Component getListCellRendererComponent(
            JList<? extends FilteredPaletteEntry> list, FilteredPaletteEntry entry,
            int index, boolean isSelected, boolean cellHasFocus
        ) {
            setBackground(isSelected ? Primary : Base000);
            setForeground(isSelected ? Base000 : Base900);

            Icon icon = entry.icon;
            // Disabled takes priority over selected when choosing the icon and the main label
            // color.
            if (icon instanceof InteractiveSvgIcon) {
                if (!list.isEnabled()) icon = ((InteractiveSvgIcon) icon).getDisabled();
                else if (isSelected) icon = ((InteractiveSvgIcon) icon).getSelected();
            }

            mainLabel.setIcon(icon);
            mainLabel.setText(entry.getLabel());
            Color foreground = Base900;
            if (!list.isEnabled()) foreground = DisabledForeground;
            else if (isSelected) foreground = Base000;
            mainLabel.setForeground(foreground);

            String category = capitalize(entry.category);
            // An empty variant id marks a component's main entry, which shows only its category; a
            // variant also shows its parent's label, as in "- Button - Input".
            String secondaryText = entry.getVariantId().isEmpty()
                ? "- " + category
                : "- " + entry.mainEntryLabel + " - " + category;
            secondaryLabel.setText(secondaryText);
            // Unlike the main label, the secondary label's color does not follow the list's
            // enabled state.
            secondaryLabel.setForeground(isSelected ? Base000 : DisabledForeground);

            return this;
        }
    }

    private static class FilteredComponentTile extends ComponentTile {

        private final JLabel label;
        private final FilteredPaletteEntry filteredPaletteEntry;

        public FilteredComponentTile(FilteredPaletteEntry entry) {
            super(entry.entry);
            this.filteredPaletteEntry = entry;

            setLabelText(entry.getLabel());

            String category = capitalize(entry.category);
            // This uses the same rule as the list renderer: category alone for a main entry, and
            // parent label plus category for a variant.
            label = new JLabel(entry.entry.getVariantId().isEmpty() ? category : entry.mainEntryLabel + " - " + category);
            label.setForeground(DisabledForeground);

            setCaptionComponent(label, "wmin 0, pushx, ax 50%");
        }

        @Override
        public void onSelectionChange(ItemEvent e) {
            label.setForeground(e.getStateChange() == ItemEvent.SELECTED ? Base000 : DisabledForeground);
        }

        public FilteredPaletteEntry getFilteredPaletteEntry() {
            return filteredPaletteEntry;
        }
    }

    private static class FilteredPaletteEntry {
        final PaletteEntry entry;

        final String componentId;
        final String mainEntryLabel;
        final String category;
        final Icon icon;

        FilteredPaletteEntry(PaletteEntry entry, String componentId, String mainEntryLabel, String category, Icon icon) {
            this.entry = entry;

            this.componentId = componentId;
            this.mainEntryLabel = mainEntryLabel;
            this.category = category;
            this.icon = icon;
        }

        public String getVariantId() {
            return entry.getVariantId();
        }

        public String getLabel() {
            return entry.getLabel();
        }
    }

    //From the palette to the view
    private class Handler extends TransferHandler {
        @Override
        public boolean canImport(TransferSupport support) {
            // Both canImport overloads return false, so the palette is a drag source only and
            // never accepts drops.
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
            // In list view the dragged value is the selected list item, which is null when nothing
            // is selected, and then entry.getVariantId would throw.
            FilteredPaletteEntry entry = getViewType() == 1
                ? ((FilteredComponentTile) c).getFilteredPaletteEntry()
                : searchList.getSelectedValue();

            String variantId = entry.getVariantId();

            return DropObject.createTransferable(
                DropObject.PALETTE_ITEM,
                JsonUtilities.asJsonObject(new Object[]{"componentId", entry.componentId, "variantId", variantId})
            );
        }
    }
}
