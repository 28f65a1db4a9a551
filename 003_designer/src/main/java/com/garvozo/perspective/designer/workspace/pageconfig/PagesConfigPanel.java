/*
 * Provides the Designer panel for editing a project's pages configuration. The left side lists the
 * configuration, and the right side edits the selected row. Row 0 of the list is always the
 * shared-docks settings; the other rows are pages sorted by URL. The panel loads the singleton
 * pages resource at construction and reloads it whenever that resource is created or modified in
 * the project. Any change to the list or to one of its items fires a list data event. On a later
 * event-queue turn, that event rebuilds a whole PagesConfig, records an undo step and writes the
 * resource back to the project.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.InteractiveVectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.perspective.common.config.DockCornerPriority;
import com.garvozo.perspective.common.config.DocksConfig;
import com.garvozo.perspective.common.config.PageConfig;
import com.garvozo.perspective.common.config.PagesConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.workspace.CopyUrlAction;
import com.garvozo.perspective.designer.workspace.LaunchPerspectiveSessionAction;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.undo.UndoPagesConfig;
import com.jidesoft.comparator.AlphanumComparator;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Places the page list and an editor holder side by side in a split pane; the holder's content is
 * replaced each time the list selection changes.
 */
public class PagesConfigPanel extends JPanel {
    private final ViewWorkspace workspace;
    private final PageList pageList;
    /**
     * Holds at most one PageAndDockEditor at a time; it is set to null when nothing is selected.
     */
    private final HolderPanel<PageAndDockEditor> editor;

    /**
     * Field initializers such as resourceListener have already run when this body executes, so the
     * listener is non-null when it is registered. The existing resource is loaded before the
     * listener is added. Without a resource, the list keeps the default model, which has only the
     * shared-docks row.
     */
    PagesConfigPanel(ViewWorkspace workspace) {
        super(new MigLayout("ins 16px"));
        this.workspace = workspace;

        pageList = new PageList();
        // Wraps each editor in a borderless scroll pane so long dock editors can scroll inside the
        // right side of the split.
        editor = new HolderPanel<PageAndDockEditor>() {
            @Override
            protected JComponent wrap(PageAndDockEditor component) {
                JScrollPane scrollPane = new JScrollPane(component);
                scrollPane.setBorder(null);
                return scrollPane;
            }
        };

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pageList, editor);
        split.setOneTouchExpandable(false);
        // Gives the list an initial width of 220 pixels; the user can still drag the divider.
        split.setDividerLocation(220);

        add(new Header1(BundleUtil.i18n("perspective.PageConfig.Title")), "spanx 2, wrap");
        add(split, "push, grow");

        DesignableProject project = workspace.getContext().getProject();
        project.getSingletonResource(PagesConfig.RESOURCE_TYPE)
            .ifPresent(resource -> setPagesConfig(PagesConfig.fromResource(resource)));
        project.addResourceListener(resourceListener);

        // Points the undo manager at this workspace's resource type so undo and redo act on this
        // workspace's entries.
        UndoManager.getInstance().setSelectedContext(workspace.getDescriptor().getResourceType());
    }

    /**
     * Reacts only to operations on the pages resource type and uses the first matching operation
     * in a batch. Deletions are ignored, so the list keeps its last contents if the resource is
     * removed.
     */
    private final ResourceListener resourceListener = new ResourceListener() {
        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            resources.stream()
                .filter(op -> PagesConfig.RESOURCE_TYPE.equals(op.getResourceId().getResourceType()))
                .findAny()
                .ifPresent(op -> setPagesConfigFromProject(op.getResource()));
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
            resources.stream()
                .filter(op -> PagesConfig.RESOURCE_TYPE.equals(op.getResourceId().getResourceType()))
                .findAny()
                .ifPresent(op -> setPagesConfigFromProject(op.getResource()));
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
        }
    };

    /**
     * A create or modify operation without a resource leaves the list unchanged.
     */
    private void setPagesConfigFromProject(ProjectResource resource) {
        if (resource != null) {
            pageList.setPages(PagesConfig.fromResource(resource));
        }
    }

    private void setPagesConfig(PagesConfig pagesConfig) {
        pageList.setPages(pagesConfig);
    }

    /**
     * Removes the listener before the undo step and the save, and adds it back in the finally
     * block even when either step throws. On failure the error is shown, and the finally block
     * still restores the listener before the method returns. The undo step must come first:
     * addUndoAction reads the project's current resource as the old config, so after the save it
     * would likely match the new config and record nothing.
     */
    private void onPagesConfigUpdated(PagesConfig pagesConfig) {
        DesignerContext context = workspace.getContext();

        try {
            context.getProject().removeResourceListener(resourceListener);
            addUndoAction(context, pagesConfig);
            savePagesConfig(context, pagesConfig);
        }
        catch (Exception e) {
            ErrorUtil.showError(e);
            return;
        }
        finally {
            context.getProject().addResourceListener(resourceListener);
        }
    }

    /**
     * A deterministic copy of the JSON tree gives the same text for equal configs, whatever order
     * the page map yields. clearData drops any other data files, so the resource ends up holding
     * only config.json.
     */
    public static void savePagesConfig(DesignerContext context, PagesConfig pagesConfig) {

        // serialize with a deterministic key order
        String json = ViewWorkspace.GSON.toJson(
            JsonUtilities.createDeterministicCopy(
                ViewWorkspace.GSON.toJsonTree(pagesConfig)));

        DesignableProject project = context.getProject();
        project.createOrModify(PagesConfig.RESOURCE_TYPE.rootPath(), builder -> builder
            .setApplicationScope(1)
            .clearData()
            .putData("config.json", json));
    }

    /**
     * Records an undo step only when an old resource exists, the new config is non-null, and the
     * two differ when compared as JSON. Creating the resource for the first time therefore adds no
     * undo entry. The step is filed under the view resource type.
     */
    public static void addUndoAction(DesignerContext context, PagesConfig pagesConfig) {

        Optional<ProjectResource> oldConfigResource = context.getProject()
            .getLocalResource(PagesConfig.RESOURCE_TYPE.rootPath());
        PagesConfig oldConfig = oldConfigResource.isPresent() ? PagesConfig.fromResource(oldConfigResource.get()) : null;

        if (oldConfig != null && pagesConfig != null && !oldConfig.equalsByJson(pagesConfig, ViewWorkspace.GSON)) {
            UndoManager.getInstance()
                .add(new UndoPagesConfig(context, oldConfig, pagesConfig), ViewConfig.RESOURCE_TYPE);
        }
    }

    /**
     * Draws row 0 as a localized label with a separator line beneath it. Each page row is drawn as
     * a monospaced URL chip, followed by an arrow and the view name when a view is set. Invalid
     * page rows get a warning icon, an error background and a tooltip.
     */
    private static class Renderer extends DefaultListCellRenderer {
        private static final Font normalFont;
        private static final Font monoFont;
        /**
         * Background for invalid, unselected rows; selected invalid rows use the primary color
         * instead.
         */
        private static final Color ROW_ERROR = new Color(0xFDF0EE);

        /**
         * Each border is read from the UI defaults once, on first use, and then reused for every
         * row.
         */
        private static Supplier<Border> FOCUS_SELECTED_BORDER =
            Suppliers.memoize(() -> UIManager.getDefaults().getBorder("List.focusSelectedCellHighlightBorder"));
        private static Supplier<Border> FOCUS_BORDER =
            Suppliers.memoize(() -> UIManager.getDefaults().getBorder("List.focusCellHighlightBorder"));
        private static Supplier<Border> NO_FOCUS_BORDER =
            Suppliers.memoize(() -> UIManager.getDefaults().getBorder("List.cellNoFocusBorder"));

        /**
         * Supplies both the normal and the selected form of the warning icon.
         */
        private static final InteractiveVectorIcon ICON =
            VectorIcons.getInteractive("warning", IgnitionLookAndFeel.Colors.IconWarning);

        private final DesignableProject project;

        static {
            normalFont = UIManager.getDefaults().getFont("Label.font");
            monoFont = new Font("Monospaced", Font.PLAIN, 12);
        }

        Renderer(DesignableProject project) {
            setBorder(new EmptyBorder(0, 2, 0, 0));
            setHorizontalTextPosition(SwingConstants.TRAILING);

            this.project = project;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {

            // The superclass call sets the colors, the default text and the border, and the code
            // below overrides them for this row. Because this renderer is reused, the icon,
            // tooltip and font are reset on every branch.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value != null) {
                Border border = null;
                // A focused, selected cell prefers the selected-focus border. If the look and feel
                // defines none, it falls back to the plain focus border.
                if (cellHasFocus) {
                    if (isSelected) {
                        border = FOCUS_SELECTED_BORDER.get();
                    }
                    if (border == null) {
                        border = FOCUS_BORDER.get();
                    }
                } else {
                    border = NO_FOCUS_BORDER.get();
                }

                EditablePageConfig page = (EditablePageConfig) value;

                // Adds a 2-pixel left inset inside the focus border, so text does not touch the
                // border's edge.
                border = combineInner(border, new EmptyBorder(0, 2, 0, 0));

                if (page.isSharedDocks()) {
                    setText(BundleUtil.i18n("perspective.PageConfig.Settings.Shared"));

                    // separator line below the shared settings row
                    Border topBorder = new CompoundBorder(
                        new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base400),
                        new EmptyBorder(0, 0, 2, 0));
                    // Putting the separator outside lets the line run beneath the focus border
                    // instead of inside it.
                    border = combineOuter(topBorder, border);

                    setFont(normalFont);
                    setIcon(null);
                    setToolTipText(null);
                } else {

                    String url = page.getUrl();
                    String view = page.getView();

                    Optional<ProjectResource> resource = project.getResource(ViewConfig.RESOURCE_TYPE.subPath(page.getView()));
                    // A page row is invalid if it names a view that has no resource or that
                    // resolves to a folder, or if its URL is empty or does not start with '/'. For
                    // example, URL "home" is invalid, while URL "/home" with an empty view is
                    // valid.
                    boolean isInvalid = (!page.getView().isEmpty() && (resource.isEmpty() || resource.get().isFolder())) ||
                        (url.isEmpty() || url.charAt(0) != '/');

                    if (isInvalid) {
                        // Uses the selected icon variant on the selected background so the icon
                        // stays visible.
                        setIcon(isSelected ? ICON.getSelected() : ICON.getIcon());
                        setBackground(isSelected ? IgnitionLookAndFeel.Colors.Primary : ROW_ERROR);
                        setToolTipText(BundleUtil.i18n("perspective.PageConfig.Error.Tooltip", page.getView()));
                    } else {
                        setIcon(null);
                        setToolTipText(null);
                    }

                    // style: <span style="background-color: #DDDDDD; color: #000000">&nbsp;/foo&nbsp;</span> &rarr; Main
                    if (StringUtils.isNotBlank(view)) {
                        // The view text is white on a selected row and otherwise uses the Base500
                        // color as a hex string. With a blank view, only the URL chip is drawn.
                        String viewForeground = isSelected ? "FFFFFF"
                            : TypeUtilities.colorToHex(IgnitionLookAndFeel.Colors.Base500);
                        setText(String.format(
                            "<html><span style=\"background-color: #DDDDDD; color: #000000\">&nbsp;%s&nbsp;</span>&nbsp;" +
                                "<span style=\"color: #%s;\">&rarr;&nbsp;%s", url, viewForeground, view));
                    } else {
                        setText(String.format(
                            "<html><span style=\"background-color: #DDDDDD; color: #000000\">&nbsp;%s&nbsp;</span>", url));
                    }

                    setFont(monoFont);
                }
                // The border is applied last, replacing whatever border the superclass set for
                // this row.
                setBorder(border);

            }

            return this;
        }

        /**
         * Nests b2 inside b1; a null b2 returns b1 unchanged.
         */
        private Border combineInner(Border b1, Border b2) {
            if (b2 == null) return b1;
            return new CompoundBorder(b1, b2);
        }

        /**
         * The reverse of combineInner: b1 is nested inside b2, which becomes the outer border.
         */
        private Border combineOuter(Border b1, Border b2) {
            if (b2 == null) return b1;
            return new CompoundBorder(b2, b1);
        }
    }

    /**
     * Wraps the JList with its add and remove toolbar and owns the model swap that happens on each
     * reload.
     */
    private class PageList extends JPanel {
        JList<EditablePageConfig> list;

        PageList() {
            super(new MigLayout("ins 0"));

            // The initial model gets the change listener too, so edits made before any resource is
            // loaded are still saved.
            Model initialModel = new Model();
            initialModel.addListDataListener(changeListener);
            list = new JList<>(initialModel);
            list.setCellRenderer(new Renderer(workspace.getContext().getProject()));
            list.setFixedCellHeight(21);

            add(new JScrollPane(list), "push, grow");

            // Aligns the toolbar to the top of the panel.
            add(VerticalToolbar.fromActions(add, remove), "ay 0%");

            list.addListSelectionListener(e -> onSelectionChanged.run());

            // Deferred so the remove action's enabled state is computed after construction and the
            // initial selection request.
            EventQueue.invokeLater(this::updateEnabled);

            // Requests selection of row 0, the shared-docks row, so the editor starts out showing
            // it.
            Later.select(list, 0);

            // The popup appears only over page rows that have a non-blank view; row 0 and rows
            // without a view show nothing.
            Listen.toPopupTrigger(list, me -> {
                int index = list.locationToIndex(me.getPoint());
                if (index >= 1) { // #0 is always the shared docks config
                    EditablePageConfig pageConfig = list.getModel().getElementAt(index);
                    if (StringUtils.isNotBlank(pageConfig.getView())) {
                        JPopupMenu popup = new JPopupMenu();
                        popup.add(new OpenViewAction(pageConfig.getView()));
                        popup.add(new LaunchPerspectiveSessionAction(
                            workspace.getContext(), "perspective.PageConfig.Launch", pageConfig.getUrl()));

                        popup.add(new CopyUrlAction(
                            workspace.getContext(), "perspective.PageConfig.Copy", pageConfig.getUrl()));

                        popup.show(list, me.getX(), me.getY());
                    }
                }
            });

            // A double-click opens the page's view, following the same row and view checks as the
            // popup.
            Listen.toDoubleClick(list, me -> {
                int index = list.locationToIndex(me.getPoint());
                if (index >= 1) {
                    EditablePageConfig pageConfig = list.getModel().getElementAt(index);
                    if (StringUtils.isNotBlank(pageConfig.getView())) {
                        openViewIfExists(ViewConfig.RESOURCE_TYPE.subPath(pageConfig.getView()));
                    }
                }
            });
        }

        /**
         * Does nothing for inherited views, or when no resource exists at the path.
         */
        private void openViewIfExists(ResourcePath viewPath) {
            DesignableProject project = workspace.getContext().getProject();
            if (!project.isInherited(viewPath)) {
                project.getResource(viewPath)
                    .ifPresent(resource -> workspace.open(viewPath));
            }
        }

        /**
         * Turns a view name into a view resource path and disables itself for inherited views.
         */
        private class OpenViewAction extends BaseAction {

            final ResourcePath viewPath;

            private OpenViewAction(String viewPath) {
                super("perspective.PageConfig.Open", VectorIcons.get("edit"));
                this.viewPath = ViewConfig.RESOURCE_TYPE.subPath(viewPath);
                setEnabled(!workspace.getContext().getProject().isInherited(this.viewPath));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                openViewIfExists(viewPath);
            }
        }

        /**
         * Builds a new editor on every selection change and passes it the model's row 0 as the
         * common config. Only page rows move focus to the URL field, since the shared row has no
         * URL.
         */
        private final Runnable onSelectionChanged = EDTUtil.memoize(() -> {
            updateEnabled();
            EditablePageConfig config = list.getSelectedValue();
            if (config == null) {
                editor.setComponent(null);
            } else {
                PageAndDockEditor pageAndDockEditor = new PageAndDockEditor(workspace, config, model().getCommonConfig());
                editor.setComponent(pageAndDockEditor);
                if (!config.isSharedDocks())
                    Later.focus(pageAndDockEditor.getUrlField());
            }
        });

        /**
         * Every add, remove or item change schedules its own rebuild of the full PagesConfig from
         * the current model. These saves run on a later event-queue turn.
         */
        private ListDataListener changeListener = new ListDataListener() {

            private void update() {
                EventQueue.invokeLater(() -> onPagesConfigUpdated(PageList.this.model().createPagesConfig()));
            }

            @Override
            public void intervalAdded(ListDataEvent e) {
                update();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                update();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                update();
            }
        };

        /**
         * Remove is enabled only when a page row is selected: row 0 cannot be deleted, and -1
         * means nothing is selected.
         */
        private void updateEnabled() {
            int selection = list.getSelectedIndex();
            remove.setEnabled(selection > 0);
        }

        /**
         * Detaches the listener from the old model so that swapping models does not trigger a
         * save. With no selection, getElementAt(-1) throws and is caught, so the URL stays the
         * "UNKNOWN" sentinel. The selection is applied now and again after pending events.
         */
        private void setPages(PagesConfig pages) {
            Model oldModel = (Model) list.getModel();
            int oldSelectionIndex = list.getSelectedIndex();
            String oldSelectionUrl = "UNKNOWN";
            if(oldModel != null) {
                oldModel.removeListDataListener(changeListener);
                try {
                    EditablePageConfig oldPageConfig = oldModel.getElementAt(oldSelectionIndex);
                    oldSelectionUrl = oldPageConfig.getUrl();
                } catch (IndexOutOfBoundsException ignored) {}
            }
            Model model = new Model(pages);
            model.addListDataListener(changeListener);
            list.setModel(model);
            int selectionIndex = getSelectionIndex(model, oldModel, oldSelectionUrl, oldSelectionIndex);
            list.setSelectedIndex(selectionIndex);
            EventQueue.invokeLater(() -> {
                //This forces the selection once the rest of the panel is finished loading
                list.setSelectedIndex(selectionIndex);
            });
        }

        /**
         * The old selection's URL is tracked across the reload. If old row 2 was "/b" and the new
         * model has "/b" at row 3, row 3 is selected. If "/b" was renamed to "/c" and the row
         * count is unchanged, the first new URL, "/c", is selected. If rows were added or removed
         * and "/b" is gone, the old index is kept while it is in range. Otherwise row 0 is
         * selected.
         */
        private int getSelectionIndex(Model model, Model oldModel, String oldSelectionUrl, int oldSelectionIndex) {
            //If there was a previous model
            if(oldModel != null) {
                //Get out the list of URL's from the page models before refreshing
                List<String> oldUrls = oldModel.items.stream().map(EditablePageConfig::getUrl).collect(Collectors.toList());
                //Get out the list of URL's from new page models after refreshing
                List<String> urls = model.items.stream().map(EditablePageConfig::getUrl).collect(Collectors.toList());
                //If the original URL still exists after refreshing, find its selection index
                boolean oldSelectionUrlExists = urls.contains(oldSelectionUrl);
                if (oldSelectionUrlExists) {
                    return urls.indexOf(oldSelectionUrl);
                } else {
                    if(oldUrls.size() == urls.size()) {
                        //If we haven't added or removed any references, we changed a URL so select it
                        //Compile a list that only has the one different entry of the URL that changed
                        List<String> difference = urls.stream().filter(url -> !oldUrls.contains(url)).collect(Collectors.toList());
                        //If we were able to determine the changed entry, set the selection to the new index of that URL
                        if(!difference.isEmpty()) {
                            return urls.indexOf(difference.get(0));
                        }
                    } else {
                        //If we added or deleted anything, lets ensure that we are still within bounds of the list
                        if(model.getSize() > oldSelectionIndex) {
                            //If so, keep the selection in the same place
                            return oldSelectionIndex;
                        }
                    }
                }
            }
            //Otherwise fall back to the first entry
            return 0;
        }

        /**
         * The list always holds a Model, because every model set on it is created by this class.
         */
        private Model model() {
            return (Model) list.getModel();
        }

        /**
         * Appends the new page at the end of the list and selects it; sorting by URL happens only
         * when the model is rebuilt from a PagesConfig.
         */
        private final Action add = BaseAction.create("Actions.Add", JideToolbarButton.ADD_ICON, () -> {
            int newIndex = model().addNewPage();
            Later.select(list, newIndex);
        });

        /**
         * After confirmation, indices are removed from highest to lowest so that each removal
         * leaves the remaining indices unchanged. The same position is then reselected, or the
         * last row if it is now past the end. For example, deleting row 2 of three rows leaves two
         * rows, so row 1 is selected.
         */
        private final Action remove = BaseAction.create("Actions.Remove", JideToolbarButton.DELETE_ICON, () -> {

            if (Boolean.TRUE.equals(ErrorUtil.showConfirm(this,
                    BundleUtil.i18n("perspective.PageConfig.ConfirmDelete"),
                    BundleUtil.i18n("phrase.Delete")))) {
                int previouslySelected = list.getSelectedIndex();
                int[] selectedIndices = list.getSelectedIndices();
                for (int i = selectedIndices.length - 1; i >= 0; i--) {
                    int index = selectedIndices[i];
                    model().removePage(index);
                }
                if (previouslySelected < model().getSize()) {
                    Later.select(list, previouslySelected);
                } else {
                    Later.select(list, Math.max(model().getSize() - 1, 0));
                }
            }
        });

        /**
         * Keeps the shared-docks row at index 0, followed by the pages sorted by URL; removePage
         * refuses to touch index 0.
         */
        private class Model extends AbstractListModel<EditablePageConfig> {

            List<EditablePageConfig> items;

            /**
             * A default model has no pages and a shared config built by createCommonConfig.
             */
            Model() {
                this(new PagesConfig(new HashMap<>(), createCommonConfig()));
            }

            Model(PagesConfig pages) {
                items = new ArrayList<>();
                items.add(new EditablePageConfig(pages.sharedDocks));
                // A null page map is accepted and yields only the shared row.
                if(pages.pages != null) {
                    pages.pages.entrySet().stream().map(entry -> new EditablePageConfig(entry.getKey(), entry.getValue()))
                            .sorted(SORT_PAGE_CONFIGS)
                            .forEach(items::add);
                }
                // Every item, including row 0, reports its edits through onItemChanged.
                items.forEach(config -> config.addChangeListener(onItemChanged));
            }

            public EditablePageConfig getCommonConfig() {
                return items.get(0);
            }

            /**
             * Turns an item edit into a contents-changed event for that row alone. Items that are
             * no longer in the list give -1 and are ignored.
             */
            private final ChangeListener onItemChanged = e -> {
                int index = items.indexOf(e.getSource());
                if (index >= 0) {
                    fireContentsChanged(this, index, index);
                }
            };

            /**
             * Row 0 becomes the shared docks, and every later row is keyed by its URL. If two rows
             * share a URL, the later row replaces the earlier one in the map.
             */
            public PagesConfig createPagesConfig() {
                DocksConfig sharedDocks = items.get(0).createDocksConfig();
                Map<String, PageConfig> pageMap = new HashMap<>();
                for (int i = 1; i < items.size(); i++) {
                    Pair<String, PageConfig> page = items.get(i).createPageConfig();
                    pageMap.put(page.getLeft(), page.getRight());
                }
                return new PagesConfig(pageMap, sharedDocks);
            }

            /**
             * The first page gets "/" and later pages get a unique "/new-page" URL. The page
             * starts with empty strings and empty docks, and firing intervalAdded triggers a save.
             */
            public int addNewPage() {
                String url;
                if (items.size() == 1)
                    url = "/";
                else
                    url = getNewPageUrl();

                PageConfig config = new PageConfig("", "", new DocksConfig());
                int index = items.size();
                EditablePageConfig editableConfig = new EditablePageConfig(url, config);
                editableConfig.addChangeListener(onItemChanged);
                items.add(editableConfig);
                fireIntervalAdded(this, index, index);
                return index;
            }

            /**
             * Tries "/new-page", "/new-page1", "/new-page2" and so on, up to one candidate per
             * item, and returns the first URL no row uses. For example, if "/new-page" exists,
             * "/new-page1" is returned. If every candidate is taken, the base URL is returned.
             */
            private String getNewPageUrl() {
                String urlBase = "/new-page";
                for (int i = 0; i < items.size(); i++) {
                    String incrementedPageUrl = i > 0 ? urlBase + i : urlBase;
                    AtomicBoolean urlExists = new AtomicBoolean(false);
                    items.iterator().forEachRemaining(editablePageConfig -> {
                        if(incrementedPageUrl.equals(editablePageConfig.getUrl()))
                            urlExists.set(true);
                    });
                    if(!urlExists.get())
                        return incrementedPageUrl;
                }
                return urlBase;
            }

            /**
             * Ignores row 0 and out-of-range indices, and detaches the removed item's listener
             * before firing the event.
             */
            public void removePage(int index) {
                if (index > 0 && index < items.size()) {
                    items.remove(index).removeChangeListener(onItemChanged);
                    fireIntervalRemoved(this, index, index);
                }
            }

            @Override
            public int getSize() {
                return items.size();
            }

            @Override
            public EditablePageConfig getElementAt(int index) {
                return items.get(index);
            }
        }
    }

    /**
     * Builds empty shared docks with top/bottom corner priority and an empty list for each of the
     * four sides.
     */
    private static DocksConfig createCommonConfig() {
        DocksConfig config = new DocksConfig();
        config.cornerPriority = DockCornerPriority.topBottom;
        config.left = new ArrayList<>();
        config.right = new ArrayList<>();
        config.top = new ArrayList<>();
        config.bottom = new ArrayList<>();
        return config;
    }

    /**
     * Alphanumeric comparison orders "/page2" before "/page10", which a plain string comparison
     * would not.
     */
    private static Comparator<EditablePageConfig> SORT_PAGE_CONFIGS =
        new Comparator<EditablePageConfig>() {
            final AlphanumComparator comparator = new AlphanumComparator();

            @Override
            public int compare(EditablePageConfig o1, EditablePageConfig o2) {
                return comparator.compare(o1.getUrl(), o2.getUrl());
            }
        };
}
