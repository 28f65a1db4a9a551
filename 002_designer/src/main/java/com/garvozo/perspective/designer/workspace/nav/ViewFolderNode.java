/*
 * Supplies the designer navigation-tree folder node for Perspective views, used both without a
 * resource (public constructor) and for each nested view folder (private constructor).
 * createChildNode turns each view-type resource into a ViewFolderNode or ViewNode, so the tree
 * grows recursively. Copying a selection that holds a view yields the parent's clipboard content
 * plus a JSON drop description of the first view, carrying its size and params. Each node owns one
 * find/replace action, which is offered through both getPopupActions and the context menu and
 * opens the search dialog scoped to all views or to chosen folders.
 */
package com.garvozo.perspective.designer.workspace.nav;

import com.google.common.collect.Iterables;
import com.garvozo.ignition.client.util.MultiplexedTransferable;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.findreplace.SearchReplaceDialog;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceNode;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.search.ViewSearchProvider;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class ViewFolderNode extends ResourceFolderNode {
    private final ViewWorkspace viewWorkspace;
    private final PopupAction findReplaceAction;

    public ViewFolderNode(DesignerContext context, ViewWorkspace viewWorkspace) {
        super(context, viewWorkspace);

        this.viewWorkspace = viewWorkspace;

        setIcon(InteractiveSvgIcon.createIcon("/images/svgicons/folder-views.svg"));
        // The cast relies on the icon just set being an InteractiveSvgIcon; its disabled variant
        // becomes the inherited icon.
        inheritedIcon = ((InteractiveSvgIcon)icon).getDisabled();
        expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/folder-views-open.svg");

        findReplaceAction = new ViewFindReplaceAction("perspective.Actions.FindReplaceContextual");
    }

    public Icon getExpandedIcon() {
        return expandedIcon;
    }

    /**
     * Reached only through createChildNode for folder resources; it sets no icons and uses a
     * different action key from the public constructor.
     */
    private ViewFolderNode(DesignerContext context, ViewWorkspace viewWorkspace, ProjectResource res) {
        super(context, viewWorkspace, res);

        this.viewWorkspace = viewWorkspace;

        findReplaceAction = new ViewFindReplaceAction("perspective.Actions.FindReplaceBelow");
    }

    @Override
    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        // Copy is allowed as soon as any selected child is a view, otherwise the parent decides.
        return selectedChildren.stream().anyMatch(n -> (n instanceof ViewNode)) || super.canCopy(selectedChildren);
    }

    @Override
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        // Because findFirst short-circuits, notifyCopied runs only on the first ViewNode, and only
        // that view is described in the JSON. With no view, or a view without a project resource,
        // the parent's copy result is returned.
        return selectedChildren.stream()
                .filter(ViewNode.class::isInstance)
                .map(ViewNode.class::cast)
                .peek(ViewNode::notifyCopied)
                .findFirst()
                .flatMap(ResourceNode::getProjectResource)
                .<Transferable>map(r -> {
                    JsonObject droppedView = new JsonObject();
                    droppedView.addProperty("path", r.getFolderPath());

                    JsonObject defaultViewProps = PerspectiveModule.defaultViewProps();

                    // Read the default view size properties - this view may not have them defined
                    double defaultWidth = JsonUtilities.readNumber(defaultViewProps, "defaultSize.width", 50.0);
                    double defaultHeight = JsonUtilities.readNumber(defaultViewProps, "defaultSize.height", 50.0);

                    // If reading the view config fails, the exception is swallowed and the view
                    // entry carries only its path, with no width, height or params.
                    try {
                        ViewConfig config = ViewConfig.fromProjectResource(r, PerspectiveModule.createPerspectiveCompatibleGson());

                        // Now read the properties defined by this particular view, and grab the size if it was defined
                        droppedView.addProperty(
                                "width", JsonUtilities.readNumber(config.props, "defaultSize.width", defaultWidth));
                        droppedView.addProperty(
                                "height", JsonUtilities.readNumber(config.props, "defaultSize.height", defaultHeight));
                        droppedView.add("params", config.params);
                    } catch (Exception ignored) {}

                    JsonObject payload = new JsonObject();
                    payload.add("view", droppedView);

                    // The final shape is {"type":"view","payload":{"view":{path, width, height,
                    // params}}}.
                    JsonObject viewDropObject = new JsonObject();
                    viewDropObject.addProperty("type", "view");
                    viewDropObject.add("payload", payload);

                    String dropJson = viewDropObject.toString();

                    // Both flavours are offered together, so a target can take either the parent's
                    // copy data or the drop JSON as plain text.
                    return new MultiplexedTransferable(new Transferable[]{
                            super.doCopy(selectedChildren), new StringSelection(dropJson)});
                })
                .orElse(super.doCopy(selectedChildren));
    }

    /**
     * Resources of any other type get null, meaning no child node is built for them here.
     */
    protected AbstractNavTreeNode createChildNode(ProjectResource res) {
        if (ViewConfig.RESOURCE_TYPE.equals(res.getResourceType())) {
            if (res.isFolder()) {
                return new ViewFolderNode(context, viewWorkspace, res);
            } else {
                return new ViewNode(context, viewWorkspace, res);
            }
        }

        return null;
    }

    @Override
    protected Iterable<PopupAction> getPopupActions() {
        // The action is appended after all inherited popup actions.
        return Iterables.concat(super.getPopupActions(), List.of(findReplaceAction));
    }

    @Override
    protected void initPopupMenu(
            JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        super.initPopupMenu(menu, paths, selection, modifiers);
        // Added after the parent has filled the menu, so it appears last.
        menu.add(findReplaceAction);
    }

    private class ViewFindReplaceAction extends FolderNode.FindReplaceAction {
        private ViewFindReplaceAction(String key) {
            super(key);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (this.selection == null) {
                return;
            }

            // Scope starts as All, so a selection with no view folders searches every view.
            ViewSearchProvider.WhichViews which = ViewSearchProvider.WhichViews.All;
            for (AbstractNavTreeNode treeNode : selection) {
                if (!(treeNode instanceof ViewFolderNode)) {
                    continue;
                }

                ViewFolderNode node = (ViewFolderNode) treeNode;
                // A top-level folder forces All and ends the loop, overriding earlier folders: for
                // the selection [subfolder A, top-level folder], A is expanded first, but the
                // scope still ends as All.
                if (node.isTopLevelNode()) {
                    which = ViewSearchProvider.WhichViews.All;
                    break;
                }

                // Each nested folder is expanded and added to the selection, which the Selected
                // scope then searches.
                expandAndAddToSelection(node);
                which = ViewSearchProvider.WhichViews.Selected;
            }

            // The view search provider is looked up by its id string.
            SearchReplaceDialog.open(
                    context,
                    context.getSearchProvider("com.garvozo.perspective.ViewSearchProvider"),
                    List.of(which));
        }
    }

}
