/*
 * A navigation tree folder node for style class resources, with two roles. The root constructor
 * builds a read-only node whose children list the project stylesheet first, while the resource
 * constructor builds editable subfolders. Child resources of the style class type become nested
 * folder nodes or leaf style nodes. Its context menu creates new styles and folders through
 * CreateResourceDialog, and its clipboard methods copy, cut, paste and delete resources. Paste and
 * delete register undo actions under the same root-folder context that onSelected installs, so
 * undo follows this tree.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.client.util.MultiplexedTransferable;
import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceUndoAction;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction;
import com.garvozo.ignition.designer.navtree.model.ResourcePasteAction;
import com.garvozo.ignition.designer.project.CreateResourceDialog;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.StylesheetConfig;
import com.garvozo.perspective.common.config.styles.StyleClassConfig;
import com.garvozo.perspective.common.config.styles.StyleDeclarations;
import com.garvozo.perspective.common.config.styles.StyleVariantConfig;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import java.awt.EventQueue;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class StyleClassFolderNode
    extends FolderNode {

    /**
     * This is used both to write the JSON of a new style class and to parse resources into configs
     * when copying.
     */
    private final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();

    /**
     * onSelected installs this key and paste registers its undo under it, while doDelete passes
     * the same StyleClassConfig.ROOT_FOLDER value directly.
     */
    private static final Object UNDO_CONTEXT = StyleClassConfig.ROOT_FOLDER;

    /**
     * This is false only for the root node, and isEditable reports it.
     */
    private final boolean editable;

    // Only used for the root node.
    public StyleClassFolderNode(DesignerContext context) {
        super(context, StyleClassConfig.RESOURCE_TYPE, 1);
        setName("PerspectiveNamedStyles");
        setText(BundleUtil.i18n("perspective.NamedStyles.NavParent.Name"));
        setIcon(InteractiveSvgIcon.createIcon("/images/svgicons/folder-styles.svg"));
        // The inherited icon is the disabled variant of the root folder icon.
        inheritedIcon = ((InteractiveSvgIcon) icon).getDisabled();
        // getExpandedIcon returns this; only the root constructor sets it.
        expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/folder-styles-open.svg");

        editable = false;
    }

    // Normal folder nodes.
    public StyleClassFolderNode(DesignerContext context, ProjectResource resource) {
        // The node's path is taken from the resource, so setName and setText below can read the
        // folder name from resourcePath.
        super(context, resource.getResourcePath(), 1);
        // use folder name as node name, not the resource name
        setName(resourcePath.getName());
        setText(resourcePath.getName());
        setIcon(NavTreeIcon.createIcon("nav/folder-closed.png"));

        editable = true;
    }

    public String getWorkspaceName() {
        return "perspective-workspace";
    }

    public Icon getExpandedIcon() {
        return expandedIcon;
    }

    @Override
    protected AbstractNavTreeNode createChildNode(ProjectResource resource) {
        // A folder resource becomes another folder node, and any other style class resource
        // becomes a leaf node. Other resource types give null.
        if (StyleClassConfig.RESOURCE_TYPE.equals(resource.getResourceType())) {
            if (resource.isFolder()) {
                return new StyleClassFolderNode(context, resource);
            }

            return new StyleClassNavTreeNode(context, resource);
        }

        return null;
    }

    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        // The root folder lists the project stylesheet first, ahead of folders and styles.
        List<AbstractNavTreeNode> children = super.loadChildren();
        // Only the root node, which is the one that is not editable, adds the stylesheet. It adds
        // nothing when there is no workspace or the project has no resource at
        // StylesheetConfig.RESOURCE_PATH.
        ViewWorkspace workspace = DesignerHook.get(context).getWorkspace();
        if (!editable && workspace != null) {
            context.getProject().getResource((ResourcePath) StylesheetConfig.RESOURCE_PATH)
                .ifPresent(stylesheet -> children.add(0, new StylesheetNode(context, workspace, stylesheet)));
        }
        return children;
    }

    private void addNewStyle() {
        // The dialog creates the style inside this folder, and its name predicate rejects any name
        // that does not fully match VALID_NAME_PATTERN.
        CreateResourceDialog.newBuilder()
            .setContext(context)
            .setFolder(resourcePath)
            .setNoun("Style Class")
            .setDefaultName("NewStyle")
            .setNamePredicate(s -> StyleClassConfig.VALID_NAME_PATTERN.matcher(s).matches())
            .setResourceBuilder(builder -> {
                // The base variant gets an empty declaration block, so the new style's stored JSON
                // already holds a style object for the editor to fill.
                StyleVariantConfig baseVariant = new StyleVariantConfig();
                baseVariant.style = new StyleDeclarations();

                StyleClassConfig config = new StyleClassConfig(baseVariant);
                // The serialized config is stored as the resource's UTF-8 data.
                String json = gson.toJson(config);

                builder
                    .setApplicationScope(1)
                    .putData(json.getBytes(StandardCharsets.UTF_8));
            })
            .setOnAfterCreated(path -> {
                // Both tasks are posted to the event queue in order, so the folder expands before
                // the editor opens. If the created path cannot be found in the project,
                // orElseThrow raises a RuntimeException on the event thread.
                EventQueue.invokeLater(this::expand);
                EventQueue.invokeLater(() -> NamedStyleEditorFrame.openEditor(
                    context,
                    context.getProject()
                        .getResource(path)
                        .orElseThrow(RuntimeException::new)
                ));
            })
            .buildAndDisplay();
    }

    @Override
    public void onSelected() {
        // set our undo context whenever the nav node is selected
        UndoManager.getInstance().setSelectedContext(UNDO_CONTEXT);
    }

    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> children, DeleteReason reason) {
        // The raw List cast lets the node list pass to the delete action's parameter; the reason's
        // action word key supplies the verb shown by the action.
        ResourceDeleteAction delete = new ResourceDeleteAction(
            context,
            (List) children,
            reason.getActionWordKey(),
            "perspective.NamedStyles.Noun"
        );

        // An undo entry is added only when the delete actually ran.
        if (delete.execute()) {
            UndoManager.getInstance().add(delete, StyleClassConfig.ROOT_FOLDER);
        }
    }

    @Override
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        // This unchecked cast assumes every selected node is a resource node.
        List<AbstractResourceNavTreeNode> navTreeChildren = (List<AbstractResourceNavTreeNode>) selectedChildren;
        List<ProjectResource> resources = AbstractResourceUndoAction.extractProjectResources(navTreeChildren);

        // Besides the resources themselves, put the selected style classes on the clipboard as CSS text.
        String css = resources.stream()
            .filter(resource -> !resource.isFolder())
            .map(resource -> {
                // Each non-folder resource is parsed and turned into CSS named after its resource.
                // Folders are left out of the text but still go into the resource copy, and a
                // selection of only folders gives an empty string.
                StyleClassConfig config = StyleClassConfig.fromProjectResource(resource, gson);
                return config.toCss(resource.getResourceName());
            })
            .collect(Collectors.joining("\n"));

        // The clipboard content bundles the CSS string selection with the resource copy of the
        // same selection.
        return new MultiplexedTransferable(
            new StringSelection(css),
            createResourceCopy(resources)
        );
    }

    @Override
    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        // The copy is taken first, because the delete that follows removes the resources it reads.
        Transferable tx = doCopy(selectedChildren);
        // This delete adds its own undo entry.
        doDelete(selectedChildren, AbstractNavTreeNode.DeleteReason.Cut);
        return tx;
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable data) {
        // Folders accept all paste operations if project resources are present, i.e. - if another folder is
        // selected, accept a copy of it from the clipboard to be pasted next to it
        return data != null && data.isDataFlavorSupported(ResourceTransferUtil.DATA_FLAVOR);
    }

    @Override
    public boolean canDrag(List<AbstractNavTreeNode> draggedChildren) {
        // Any selection may be dragged; canDrop decides where it can land.
        return true;
    }

    @Override
    public boolean canDrop(AbstractNavTreeNode dropTarget, List<DataFlavor> flavors) {
        // A drop is accepted only onto folder nodes, whatever flavors are offered.
        return dropTarget instanceof StyleClassFolderNode;
    }

    @Override
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable data, boolean isDrop) {
        try {
            // The first selected node is the paste target. An empty selection throws here, and the
            // catch below reports it.
            AbstractNavTreeNode node = selectedChildren.get(0);

            if (pastingOnSelf(selectedChildren, data)) {
                return false; // pastes on self are ignored
            }

            // we have to interpret some exceptions before handing off to the paste action
            List<ProjectResource> transferResources;
            try {
                // Only style class resources are taken from the clipboard, and a JSON syntax error
                // becomes the localized WrongFormat message.
                transferResources = ResourceTransferUtil.fromTransferable(data, StyleClassConfig.RESOURCE_TYPE);
            } catch (JsonSyntaxException je) {
                throw new LocalizedMessageException("perspective.NamedStyles.Paste.WrongFormat");
            }

            // Clipboard data with no style class resources is reported with the NoStyles message.
            if (transferResources.isEmpty()) {
                throw new LocalizedMessageException("perspective.NamedStyles.Paste.NoStyles");
            }

            AbstractResourceNavTreeNode pasteParent;
            if (node instanceof StyleClassNavTreeNode) {
                // to paste onto another named style, we paste to its parent - the style itself
                // just tells us where we are pasting
                pasteParent = (AbstractResourceNavTreeNode) node.getParent();
            } else {
                // If the target is neither a style node nor a folder, this cast fails and the
                // catch below reports it.
                pasteParent = (StyleClassFolderNode) node;
            }

            ResourcePasteAction action = new ResourcePasteAction(
                context,
                node, // the node we are pasting onto, may or may not be the folder we are pasting into
                pasteParent, // the node we are pasting into
                transferResources,
                "style"
            );
            action.setNameFormat("_%s");
            // Only a paste that actually ran is added to undo and expands the folder.
            if (action.execute()) {
                // add to undo manager with a context associated with this node tree
                UndoManager.getInstance().add(action, UNDO_CONTEXT);

                EventQueue.invokeLater(this::expand);
                return true;
            }
        } catch (Exception ex) {
            // Every failure, including the localized messages thrown above, is shown as an error,
            // and the method then returns false.
            ErrorUtil.showError(ex);
        }

        return false;
    }

    @Override
    public boolean isEditActionHandler() {
        return true;
    }

    @Override
    public boolean isValidName(@Nonnull String aName) {
        // This is the same pattern used by the creation dialogs' name predicates and by the style
        // leaf nodes.
        return StyleClassConfig.VALID_NAME_PATTERN.matcher(aName).matches();
    }

    @Override
    protected String getInvalidNameErrorMessage(String attemptedName) {
        return BundleUtil.i18n("perspective.NamedStyles.InvalidName", attemptedName);
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    /**
     * Each folder node holds its own action, whose label is localized once when the node is built.
     */
    private final Action newNamedStyleAction = new AbstractAction(BundleUtil.i18n("perspective.NamedStyles.NavParent.New")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            addNewStyle();
        }
    };

    protected void initPopupMenu(
        JPopupMenu menu,
        TreePath[] paths,
        List<AbstractNavTreeNode> selection,
        int modifiers
    ) {
        // setupEditActions runs before addEditActions so the edit items reflect this selection.
        // The menu shows new style, new folder, a separator, and then the edit items.
        setupEditActions(paths, selection);
        menu.add(newNamedStyleAction);
        // For the root, getProjectResource gives no resource, so the parent is null and the folder
        // dialog falls back to the resource type's root path.
        menu.add(new NewStyleFolderAction(
            context,
            resourcePath.getResourceType(),
            resourceScope,
            getProjectResource().orElse(null),
            this
        ));
        menu.addSeparator();
        addEditActions(menu);
    }

    private static class NewStyleFolderAction
        extends FolderNode.NewFolderAction {

        NewStyleFolderAction(
            DesignerContext context,
            ResourceType resourceType,
            int scope,
            ProjectResource parent,
            AbstractResourceNavTreeNode parentNode
        ) {
            super(context, resourceType, scope, parent, parentNode);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            CreateResourceDialog.CreateResourceDialogBuilder builder =
                CreateResourceDialog.newBuilder()
                    .setContext(context)
                    .setFolder(parent == null ? resourceType.rootPath() : parent.getResourcePath())
                    .setNoun("Folder")
                    .setDefaultName("Folder")
                    .setNamePredicate(s -> StyleClassConfig.VALID_NAME_PATTERN.matcher(s).matches())
                    .setResourceBuilder(builder1 -> builder1.setApplicationScope(scope).setFolder(true));

            var parentNode = getParentNode();
            // This throws before any dialog is shown when the action has no parent node.
            Objects.requireNonNull(parentNode);
            // Once the folder is created, the parent node selects the new child.
            builder.setOnAfterCreated(parentNode::selectChild).buildAndDisplay();
        }
    }
}
