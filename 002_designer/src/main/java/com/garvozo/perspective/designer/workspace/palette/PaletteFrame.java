/*
 * Shows the component palette as a dockable panel with a filter field and toolbar at the top, and
 * below them either collapsible category panes or, while a filter is active, a filtered palette.
 * Registry contents are reduced to non-deprecated components that have palette entries, sorted by
 * name and grouped by palette category. Each category becomes a list or tile view, depending on
 * the view-type toggle. The frame listens to the registry and rebuilds its scroll pane and toolbar
 * on each update, and the filtered palette's "isFiltered" property switches between the two views.
 * Preview state is kept in one flag and pushed to whichever view is showing.
 */
package com.garvozo.perspective.designer.workspace.palette;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.ignition.designer.gui.DefaultCollapsiblePane;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.palette.CollapseAction;
import com.garvozo.ignition.designer.palette.ExpandAction;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.palette.list.ListCategoryView;
import com.garvozo.perspective.designer.workspace.palette.tile.TileCategoryView;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.swing.JideToggleButton;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import net.miginfocom.swing.MigLayout;

public class PaletteFrame
    extends DockableFrame
    implements ResourceWorkspaceFrame, ComponentRegistry.ComponentRegistryListener {

    /**
     * Matches the key passed to the DockableFrame constructor.
     */
    public static final String DOCKING_KEY = "Perspective Components";

    /**
     * Pixels moved per scroll-bar unit step; applied to every scroll pane this frame creates,
     * including the one that wraps the filtered palette.
     */
    public static final int SCROLL_UNIT_INCREMENT = 24;

    /**
     * View-type codes held in viewType and passed on to the filtered palette; LIST_VIEW is the
     * starting value.
     */
    static final int LIST_VIEW = 0;
    static final int TILE_VIEW = 1;

    private final ViewWorkspace workspace;
    private final ComponentRegistry registry;

    /**
     * Created once and handed to every list or tile category view built later, so selection is
     * coordinated across all categories of one view type.
     */
    private final PaletteTileGroup tileGroup;
    private final PaletteItemGroup itemGroup;

    /**
     * Flipped by the toolbar toggle and read whenever category views, the toggle icon or the
     * filtered scroll pane are built.
     */
    private int viewType = LIST_VIEW;

    private final JPanel mainPanel;

    /**
     * These three are recomputed together; categoryMap must be current before createCategoryViews
     * runs, because that method looks up each category's descriptor list in it.
     */
    private List<DefaultCollapsiblePane> catViews;
    private List<ComponentDescriptor> components;
    private Map<String, List<ComponentDescriptor>> categoryMap;

    /**
     * scrollPane and toolbar are replaced rather than changed on each rebuild, so the old
     * instances must be removed from mainPanel before new ones are added.
     */
    private JScrollPane scrollPane;
    private CollapsiblePanes panes;
    private JToolBar toolbar;

    /**
     * Created only in buildFrame; later registry updates refresh its contents through
     * setComponents instead of replacing it.
     */
    private FilterablePalette filteredPalette;

    /**
     * The requested preview state, kept here so setPreviewInternal can apply it again to views
     * that are rebuilt later.
     */
    private boolean isPreview;

    /**
     * Recreated with every toolbar, so it always refers to the field in the toolbar currently
     * shown.
     */
    private ComponentPaletteFilterField filterField;

    public PaletteFrame(ViewWorkspace workspace) {
        super("Perspective Components", VectorIcons.get("palette"));

        this.workspace = workspace;

        tileGroup = new PaletteTileGroup(workspace);
        itemGroup = new PaletteItemGroup(workspace);

        // The registry must be resolved before updateComponents reads it, and before buildFrame
        // uses the resulting components and categoryMap.
        registry = PerspectiveDesignerInterface.get(workspace.getContext()).getDesignerComponentRegistry();
        updateComponents();

        isPreview = false;

        setInitMode(2);
        setInitSide(4);
        setInitIndex(11);

        setTitle(BundleUtil.i18n("perspective.PaletteFrame.Name"));
        setTabTitle(BundleUtil.i18n("perspective.PaletteFrame.Title"));
        setSideTitle(BundleUtil.i18n("perspective.PaletteFrame.Title"));

        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(IgnitionLookAndFeel.Colors.Base000);
        setBackground(IgnitionLookAndFeel.Colors.Base000);

        buildFrame();
        setContentPane(mainPanel);

        // Registration comes after buildFrame because componentRegistryUpdated relies on panes,
        // mainPanel, scrollPane and filteredPalette already existing.
        registry.registerListener(this);

        addDockableFrameListener(new DockableFrameAdapter() {
            @Override
            public void dockableFrameAutohideShowing(DockableFrameEvent dockableFrameEvent) {
                // clear any existing filter string when this gets shown
                filteredPalette.clear();

                // Puts focus in the filter field so the user can type a new search as soon as the
                // auto-hidden frame slides out.
                if (filterField != null) {
                    Later.focus(filterField.getTextField());
                }
            }
        });
    }

    /**
     * Builds the initial layout. The toolbar and scrollPane removals only take effect if this runs
     * again, since both are null during construction. The isFiltered listener swaps views: true
     * puts the filtered palette in place of the category panes and reapplies preview, and false
     * rebuilds the category panes.
     */
    private void buildFrame() {
        CollapsiblePanes cps = new CollapsiblePanes();
        cps.setBorder(BorderFactory.createEmptyBorder());
        cps.setGap(0);
        JScrollPane scroll = new JScrollPane(cps);

        if (toolbar != null) {
            mainPanel.remove(toolbar);
        }
        if (scrollPane != null) {
            mainPanel.remove(scrollPane);
        }

        panes = cps;
        // filteredPalette must exist before buildToolbar runs, because the filter field is wired
        // to it.
        filteredPalette = new FilterablePalette(components, workspace);
        filteredPalette.setVisible(false);
        filteredPalette.addPropertyChangeListener("isFiltered", e -> {
            if ((Boolean) e.getNewValue()) {
                showFiltered();
                // make sure to reset preview mode if toggling views
                setPreviewInternal();
            } else {
                hideFiltered();
            }
        });

        toolbar = buildToolbar();

        scrollPane = scroll;
        scrollPane.getVerticalScrollBar().setUnitIncrement(SCROLL_UNIT_INCREMENT);

        mainPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.add(toolbar, BorderLayout.NORTH);

        catViews = createCategoryViews();
        catViews.forEach(cps::add);
        // Called after all category panes are added, so the expansion comes after the last
        // category.
        cps.addExpansion();
        mainPanel.revalidate();
    }

    /**
     * Keeps only descriptors that are not deprecated and have at least one palette entry, sorted
     * alphanumerically by name. groupingBy keeps that encounter order inside each category's list,
     * so each category view receives its components in name order. The map itself has no key
     * order, so createCategoryViews sorts the panes.
     */
    private void updateComponents() {
        components = registry.get()
                             .values()
                             .stream()
                             .filter(componentDescriptor -> !componentDescriptor.deprecated() &&
                                 !componentDescriptor.paletteEntries().isEmpty())
                             .sorted(Comparators.alphaNumeric(ComponentDescriptor::name))
                             .collect(Collectors.toList());

        categoryMap = components.stream()
                                .collect(Collectors.groupingBy(ComponentDescriptor::paletteCategory));
    }

    /**
     * Rebuilds the unfiltered palette from the current registry. It also runs from hideFiltered
     * and from the view toggle when no filter text is present, so it is the common path for
     * redrawing categories in the current view type. On repeat calls it replaces the panes, scroll
     * pane and toolbar, and refreshes the filtered palette's component list.
     */
    @Override
    public void componentRegistryUpdated() {
        updateComponents();
        // Build up our new category views
        final List<DefaultCollapsiblePane> views = createCategoryViews();
        // If there aren't any old category views, this must be the first time it's been built up
        if (catViews == null) {
            catViews = views;
            catViews.forEach(panes::add);
            panes.addExpansion();
        } else {
            // make sure the filter palette is up-to-date with the new components in the registry
            filteredPalette.setComponents(components);

            // rebuild the palette view
            mainPanel.remove(scrollPane);

            // A new CollapsiblePanes is needed because the old one still holds the previous
            // category panes; it is set up the same way as in buildFrame.
            panes = new CollapsiblePanes();
            panes.setBorder(BorderFactory.createEmptyBorder());
            panes.setGap(0);

            scrollPane = new JScrollPane(panes);
            scrollPane.getVerticalScrollBar().setUnitIncrement(SCROLL_UNIT_INCREMENT);

            mainPanel.add(scrollPane, BorderLayout.CENTER);

            catViews = views;

            // these will not get made with the above code
            mainPanel.remove(toolbar);
            // A fresh toolbar points its expand and collapse actions at the new panes and gives
            // the toggle an icon that matches viewType; it also replaces filterField.
            toolbar = buildToolbar();
            mainPanel.add(toolbar, BorderLayout.NORTH);

            catViews.forEach(panes::add);
            panes.addExpansion();
            mainPanel.revalidate();
            mainPanel.repaint();

            // Targets the filter field created by buildToolbar just above.
            Later.focus(filterField.getTextField());
        }

        // make sure to reset preview mode if toggling views
        setPreviewInternal();
    }

    // create and return a toolbar
    private JToolBar buildToolbar() {
        JToolBar bar = new JToolBar();
        // Insets are given as top, left, bottom, right; "push, grow" below lets the filter field
        // take all width the buttons leave free.
        bar.setLayout(new MigLayout("ins 4 8 4 8, gapx 4px"));
        bar.setFloatable(false);

        filterField = new ComponentPaletteFilterField(filteredPalette);
        bar.add(filterField, "push, grow");

        bar.add(new JideToolbarButton(new ExpandAction(panes)));
        bar.add(new JideToolbarButton(new CollapseAction(panes)));

        // The icon offers the other view: list while in tile view, tile otherwise. The selected
        // state mirrors TILE_VIEW, so selecting the button means tiles.
        JideToggleButton button = new JideToggleButton(VectorIcons.get(viewType == TILE_VIEW ? "view-list" : "view-tile"));
        button.setSelected(viewType == TILE_VIEW);
        // Selecting sets TILE_VIEW and deselecting sets LIST_VIEW. With filter text present, only
        // the filtered palette is rebuilt and reshown. Otherwise the whole frame is rebuilt, which
        // also replaces this button.
        button.addItemListener(e -> {
            viewType = e.getStateChange() == ItemEvent.SELECTED ? TILE_VIEW : LIST_VIEW;

            filteredPalette.setViewType(viewType);
            if (!filterField.getText().isEmpty()) {
                // we are filtered: rebuild, then show the filtered view
                filteredPalette.rebuild();
                showFiltered();
            } else {
                // reload all components from the registry with the new view type
                componentRegistryUpdated();
            }
        });
        bar.add(button);

        return bar;
    }

    public int getViewType() {
        return viewType;
    }

    // show the filtered view of the palette
    public void showFiltered() {
        filteredPalette.setVisible(true);
        // The category scroll pane is swapped for one wrapping filteredPalette; the category views
        // stay in catViews but are not shown.
        mainPanel.remove(scrollPane);
        scrollPane = new JScrollPane(filteredPalette);
        // Only tile view turns off horizontal scrolling; list view keeps the default policy.
        if (viewType == TILE_VIEW) {
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        }
        scrollPane.getVerticalScrollBar().setUnitIncrement(SCROLL_UNIT_INCREMENT);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.revalidate();
        mainPanel.repaint();
        // make sure to reset preview mode if toggling views
        setPreviewInternal();
    }

    // hide the filtered view of the palette
    public void hideFiltered() {
        // Going back to the unfiltered palette rebuilds everything through
        // componentRegistryUpdated, which also replaces the scroll pane that held filteredPalette.
        filteredPalette.setVisible(false);
        mainPanel.remove(filteredPalette);

        // reload components with the correct view type
        componentRegistryUpdated();
    }

    @Override
    public boolean isInitiallyVisible() {
        return true;
    }

    /**
     * Records the requested state first, so later rebuilds reapply it, then pushes it to the
     * current view.
     */
    public void setPreview(boolean preview) {
        isPreview = preview;
        setPreviewInternal();
    }

    /**
     * Chooses the target by filter state: when filtered, only the filtered palette is told.
     * Otherwise each category view is cast to Previewable, so every view createCategoryViews
     * builds must implement it. A null catViews is skipped.
     */
    public void setPreviewInternal() {
        if (filteredPalette.isFiltered()) {
            filteredPalette.setPreview(isPreview);
        } else {
            if (catViews != null) {
                catViews.forEach(catView -> ((Previewable) catView).setPreview(isPreview));
            }
        }
    }

    /**
     * Clears the selection in whichever view is showing: the filtered palette if it is visible,
     * otherwise the list or tile group matching viewType. It then sends an empty id to
     * activateComponentTool, the same call the groups use to deactivate the tool.
     */
    public void deselect() {
        if (filteredPalette.isVisible()) {
            filteredPalette.clearSelection();
        } else {
            if (viewType == LIST_VIEW) {
                itemGroup.clearSelection();
            } else {
                tileGroup.clearSelection();
            }
        }
        ViewResourceEditor viewEditor = workspace.getViewEditor();
        if (viewEditor != null) {
            viewEditor.getBridge().activateComponentTool("");
        }
    }

    /**
     * The keys come from categoryMap.keySet(), so the list looked up here is present for each
     * category createCategoryViews passes in.
     */
    private ListCategoryView buildListCategoryView(String category) {
        return new ListCategoryView(
            categoryMap.get(category),
            itemGroup,
            category
        );
    }

    private TileCategoryView buildTileCategoryView(String category) {
        return new TileCategoryView(
            categoryMap.get(category),
            tileGroup,
            category
        );
    }

    /**
     * Builds one view per category in the kind set by viewType at call time, then sorts the panes
     * alphanumerically by title, because categoryMap gives no key order.
     */
    private List<DefaultCollapsiblePane> createCategoryViews() {
        return categoryMap.keySet()
                          .stream()
                          .map(category -> viewType == LIST_VIEW
                              ? buildListCategoryView(category)
                              : buildTileCategoryView(category))
                          .sorted(Comparators.alphaNumeric(CollapsiblePane::getTitle))
                          .collect(Collectors.toList());
    }

}
