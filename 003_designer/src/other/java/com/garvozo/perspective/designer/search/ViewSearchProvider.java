/*
 * Supplies Perspective views to the designer's find and replace. The user picks a scope in a popup
 * of three radio buttons, and the chosen WhichViews value comes back as the first element of the
 * selection list. which turns that list into a scope, defaulting to Open when the list is null or
 * empty. getViewsToSearch maps the scope to view resource paths, which feed both the count in the
 * scope label and the search itself. In a search, each path becomes a ViewSearchCursor in one
 * SearchObjectAggregator, and all cursors share a fresh ViewSearchContext.
 */
package com.garvozo.perspective.designer.search;

import com.garvozo.ignition.client.util.gui.PopupWrapper;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.findreplace.AbstractSearchProvider;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectAggregator;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.nav.ViewFolderNode;
import com.garvozo.perspective.designer.workspace.nav.ViewNode;

import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.BevelBorder;
import javax.swing.tree.TreeNode;

import net.miginfocom.swing.MigLayout;

public class ViewSearchProvider extends AbstractSearchProvider {

    public static final String ID = "com.garvozo.perspective.ViewSearchProvider";

    /**
     * Search scope; its name is appended to the i18n key prefix for labels, so Open uses key
     * perspective.FindReplace.WhichViews.Open.
     */
    public static enum WhichViews {
        All,
        Selected,
        Open,
    }

    private final DesignerContext context;

    /**
     * Replaced on every retrieveSearchableObjects call and shared by all cursors of that search.
     */
    private ViewSearchContext searchContext;

    /**
     * One popup is reused across selectObjects calls, so a later call can hide the one shown
     * before.
     */
    private PopupWrapper popup = new PopupWrapper();

    public ViewSearchProvider(DesignerContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return BundleUtil.i18n("perspective.nouns");
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public List<Object> getCategories() {
        return Arrays.asList(ViewSearchCategories.values());
    }

    @Override
    public boolean hasSelectableObjects() {
        return true;
    }

    @Override
    protected String getSelectableObjectBaseKey() {
        return null;
    }

    /**
     * With scope All and twelve views in the project, the label is the All text followed by "
     * (12)"; the count is recomputed on every call.
     */
    @Override
    public String selectedObjectsToString(List<Object> objects) {
        WhichViews which = which(objects);
        return
            BundleUtil.i18n("perspective.FindReplace.WhichViews." + which) +
                " (" +
                Integer.toString(getViewsToSearch(which).size()) +
                ")";
    }

    /**
     * All takes every view resource, and Open keeps those the view workspace reports open. Any
     * other scope, in practice Selected, walks the navigation tree for selected nodes.
     */
    private List<ResourcePath> getViewsToSearch(WhichViews which) {
        DesignableProject project = context.getProject();
        if (which == WhichViews.All) {
            return project.getResourcesOfType(ViewConfig.RESOURCE_TYPE)
                .stream()
                .map(Resource::getResourcePath)
                .collect(Collectors.toList());
        } else if (which == WhichViews.Open) {
            ViewWorkspace workspace = DesignerHook.get(context).getWorkspace();
            return project.getResourcesOfType(ViewConfig.RESOURCE_TYPE)
                .stream()
                .map(Resource::getResourcePath)
                .filter(workspace::isOpen)
                .collect(Collectors.toList());
        } else {
            List<ResourcePath> results = new ArrayList<>();
            // The tree root must be a ViewFolderNode or this cast throws ClassCastException.
            ViewFolderNode rootNode = (ViewFolderNode) DesignerHook.get(context).getWorkspace().getRootNode();
            gatherSelectedViews(results, rootNode);
            return results;
        }
    }

    /**
     * Adds this folder's selected views before descending into subfolders, so a root holding
     * selected view A and folder F with selected view B yields [A, B]. Children that are neither
     * ViewNode nor ViewFolderNode are skipped.
     */
    private void gatherSelectedViews(List<ResourcePath> results, ViewFolderNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            if (child instanceof ViewNode) {
                ViewNode viewNode = (ViewNode) child;
                ResourcePath viewPath = viewNode.getResourcePath();
                if (viewNode.isSelected()) {
                    results.add(viewPath);
                }
            }
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            if (child instanceof ViewFolderNode) {
                gatherSelectedViews(results, (ViewFolderNode) child);
            }
        }
    }

    @Override
    public void selectObjects(SearchProvider.SelectedObjectsHandler handler) {
        // When hidePopup answers true, the call only closes the popup; otherwise a new panel is
        // built and shown at the handler's selection component.
        if (popup.hidePopup() != true) {
            SelectionPanel contents = new SelectionPanel(handler);
            popup.showPopup(handler.getSelectionComponent(), contents);
        }
    }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(
        Collection<Object> categories,
        List<Object> selected,
        TaskProgressListener progress
    ) {
        // A new context for each search; every cursor below receives this same instance.
        searchContext = new ViewSearchContext(context);

        List<ResourcePath> views = getViewsToSearch(which(selected));

        // Progress is sized at one unit per view, matching the one cursor added for each path.
        progress.setProgressMax(views.size());
        SearchObjectAggregator aggregator = new SearchObjectAggregator(progress);

        views.forEach(resource -> aggregator.add(new ViewSearchCursor(searchContext, resource, categories)));

        return aggregator;
    }

    /**
     * Only the first element counts, and it must be a WhichViews or the cast throws
     * ClassCastException; null or empty means Open.
     */
    private WhichViews which(List<Object> selection) {
        WhichViews which;
        if (selection != null && !selection.isEmpty()) {
            which = (WhichViews) selection.get(0);
        } else {
            which = WhichViews.Open;
        }
        return which;
    }

    private class SelectionPanel extends JPanel {

        SearchProvider.SelectedObjectsHandler handler;

        SelectionPanel(SearchProvider.SelectedObjectsHandler handler) {
            super(new MigLayout("ins 2, gap 2px"));

            this.handler = handler;

            setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

            // Preselects the radio for the previous scope, or Open when there was none; the
            // ButtonGroup below makes the three mutually exclusive.
            WhichViews current = which(handler.getPreviousSelection());

            JRadioButton all = new SelectionRadio(WhichViews.All, current);
            JRadioButton selected = new SelectionRadio(WhichViews.Selected, current);
            JRadioButton open = new SelectionRadio(WhichViews.Open, current);

            ButtonGroup bg = new ButtonGroup();
            bg.add(all);
            bg.add(selected);
            bg.add(open);

            add(all, "wrap");
            add(selected, "wrap");
            add(open);
        }

        private class SelectionRadio extends JRadioButton {

            WhichViews whichView;

            SelectionRadio(WhichViews which, WhichViews current) {
                super(BundleUtil.get().getString("perspective.FindReplace.WhichViews." + which), which == current);

                whichView = which;
                addItemListener(e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        choose();
                    }
                });
                // Clicking the radio that is already selected produces no item event, so this
                // listener lets the current scope be confirmed again.
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (isSelected() == true) {
                            choose();
                        }
                    }
                });
            }

            /**
             * Wraps the scope in a one-element list, the shape which expects, then closes the
             * popup.
             */
            void choose() {
                List<Object> selection = new ArrayList<Object>(1);
                selection.add(whichView);
                handler.setSelectedObjects(selection);
                popup.hidePopup();
            }
        }
    }
}
