/*
 * Lets the Designer's find/replace search Perspective views, limited to all views, the views
 * selected in the workspace tree, or the views open in the workspace. A popup of radio buttons
 * records the choice as a one-element selection list. Later calls read that list back through
 * which() and turn it into resource paths with getViewsToSearch(). retrieveSearchableObjects()
 * wraps each path in a ViewSearchCursor that shares a ViewSearchContext built fresh for each
 * search run.
 */
package com.garvozo.perspective.designer.search;

import com.garvozo.ignition.client.util.gui.PopupWrapper;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.findreplace.AbstractSearchProvider;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectAggregator;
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
    private final DesignerContext context;
    /**
     * Replaced on every retrieveSearchableObjects() call, so the cursors from one search run share
     * one context and each run gets its own.
     */
    private ViewSearchContext searchContext;

    /**
     * Scope choices held as the first element of the selection list; an empty or null selection
     * stands for Open.
     */
    public enum WhichViews {
        All,
        Selected,
        Open
    }

    /**
     * One popup per provider, so selectObjects() and SelectionRadio.choose() toggle and close the
     * same window.
     */
    private PopupWrapper popup = new PopupWrapper();

    public ViewSearchProvider(final DesignerContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return BundleUtil.i18n("perspective.nouns", new Object[0]);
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

    @Override
    public String selectedObjectsToString(final List<Object> toBeStringified) {
        WhichViews which = which(toBeStringified);
        return BundleUtil.i18n("perspective.FindReplace.WhichViews." + which) + " (" + getViewsToSearch(which).size() + ")";
    }

    /**
     * Resolves a scope to view resource paths; the Selected case walks the workspace navigation
     * tree instead of querying project resources.
     */
    private List<ResourcePath> getViewsToSearch(WhichViews which) {
        DesignableProject project = context.getProject();

        if (which == WhichViews.All) {
            // Folders are dropped here so that only real views are counted and searched.
            return project.getResourcesOfType(ViewConfig.RESOURCE_TYPE).stream()
                .filter(resource -> !resource.isFolder())
                .map(ProjectResource::getResourcePath)
                .collect(Collectors.toList());
        }
        else if (which == WhichViews.Open) {
            // The Open case keeps only paths the workspace reports as open.
            ViewWorkspace workspace = DesignerHook.get(context).getWorkspace();
            return project.getResourcesOfType(ViewConfig.RESOURCE_TYPE).stream()
                .map(ProjectResource::getResourcePath)
                .filter(workspace::isOpen)
                .collect(Collectors.toList());
        }
        else {
            List<ResourcePath> results = new ArrayList<>();
            // The cast assumes the workspace root is always a ViewFolderNode; any other root type
            // throws ClassCastException.
            ViewFolderNode rootNode = (ViewFolderNode) DesignerHook.get(context).getWorkspace().getRootNode();
            gatherSelectedViews(results, rootNode);
            return results;
        }

    }

    /**
     * Adds this folder's selected views before recursing, so each folder's direct views appear
     * ahead of those in its subfolders; unselected views and non-view nodes are skipped.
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

        // A second pass over the children so recursion into subfolders happens only after the
        // first pass has listed this folder's own views.
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            if (child instanceof ViewFolderNode) {
                gatherSelectedViews(results, (ViewFolderNode) child);
            }
        }
    }

    @Override
    public void selectObjects(final SelectedObjectsHandler handler) {
        // A new panel is built and shown only when hidePopup() returns false; otherwise the call
        // only hides the popup, so a repeated request acts as a toggle.
        if (!popup.hidePopup()) {
            SelectionPanel contents = new SelectionPanel(handler);
            popup.showPopup(handler.getSelectionComponent(), contents);
        }
    }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(final Collection<Object> categories,
                                                            final List<Object> selected,
                                                            final TaskProgressListener progress) {
        searchContext = new ViewSearchContext(context);
        List<ResourcePath> views = getViewsToSearch(which(selected));
        // One progress unit per view path, so the maximum matches the number of cursors added
        // below.
        progress.setProgressMax(views.size());

        SearchObjectAggregator aggregator = new SearchObjectAggregator(progress);
        views.forEach(resource -> aggregator.add(new ViewSearchCursor(searchContext, resource, categories)));

        return aggregator;
    }

    private WhichViews which(List<Object> selection) {
        WhichViews which;
        if (selection == null || selection.isEmpty()) {
            which = WhichViews.Open;
        }
        else {
            // Only the first element is read; it must be a WhichViews, or the cast fails.
            which = (WhichViews) selection.get(0);
        }
        return which;
    }

    /**
     * Popup content with one radio button per scope, stacked vertically and placed in a
     * ButtonGroup so only one can be on; the previous choice is preselected.
     */
    private class SelectionPanel extends JPanel {

        SelectedObjectsHandler handler;

        SelectionPanel(final SelectedObjectsHandler handler) {
            super(new MigLayout("ins 2, gap 2px"));

            this.handler = handler;

            setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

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

            /**
             * The selected flag is passed to super before the listeners are attached, so
             * preselecting the current scope does not call choose().
             */
            SelectionRadio(WhichViews which, WhichViews current) {
                super(BundleUtil.get().getString("perspective.FindReplace.WhichViews." + which),
                    which == current);
                whichView = which;
                addItemListener(e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        choose();
                    }
                });
                // Clicking a button that is already selected causes no SELECTED item event, so
                // this handler still confirms the choice and closes the popup.
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (isSelected()) {
                            choose();
                        }
                    }
                });
            }

            /**
             * Stores the scope as a new one-element list for which() to read later, then closes
             * the popup.
             */
            void choose() {
                List<Object> selection = new ArrayList<>(1);
                selection.add(whichView);
                handler.setSelectedObjects(selection);
                popup.hidePopup();
            }
        }

    }

}
