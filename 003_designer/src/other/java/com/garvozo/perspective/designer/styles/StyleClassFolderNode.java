/*
 * Shows style class resources in the designer's navigation tree as a folder node. The node is used
 * in two ways: as the root, built with a workspace, and as a nested subfolder, built from a folder
 * resource. Child nodes are made from style class resources: folders become nested folder nodes
 * and other resources become style leaf nodes. A node that holds a workspace also lists the
 * project's stylesheet node first. Popup actions create styles, folders and the stylesheet, then
 * expand the node on the event queue. Copy, cut, paste and delete go through resource actions
 * recorded with the undo manager under the root-folder undo context.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.MultiplexedTransferable;
import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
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
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.StylesheetConfig;
import com.garvozo.perspective.common.config.styles.StyleClassConfig;
import com.garvozo.perspective.common.config.styles.StyleDeclarations;
import com.garvozo.perspective.common.config.styles.StyleVariantConfig;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import java.awt.EventQueue;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class StyleClassFolderNode extends FolderNode {
    /**
     * Used both to write the JSON of the default config for new styles and to read configs back
     * when copying styles as CSS.
     */
    private final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();
    /**
     * Static, so every folder node shares one undo context; onSelected makes it the active
     * context, and paste records its undo entries under it.
     */
    private static final Object undoContext = StyleClassConfig.ROOT_FOLDER;
    /**
     * Only the root constructor sets this; nodes made from a resource keep it null, and
     * loadChildren then adds no stylesheet node.
     */
    private ViewWorkspace workspace;

    public StyleClassFolderNode(DesignerContext context, ViewWorkspace workspace) {
        super(context, StyleClassConfig.RESOURCE_TYPE, 1);
        setName("PerspectiveNamedStyles");
        setText(BundleUtil.i18n("perspective.NamedStyles.NavParent.Name"));
        setIcon(InteractiveSvgIcon.createIcon("/images/svgicons/folder-styles.svg"));
        // The inherited state reuses the closed styles icon, so an inherited root looks the same
        // as a local one.
        inheritedIcon = icon;
        // Only this constructor assigns expandedIcon, which getExpandedIcon returns.
        expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/folder-styles-open.svg");
        this.workspace = workspace;
    }

    /**
     * Builds a subfolder node: its name and text come from the last segment of the resource path,
     * and it has no workspace.
     */
    public StyleClassFolderNode(DesignerContext context, Resource resource) {
        super(context, resource.getResourcePath(), 1);
        setName(resourcePath.getName());
        setText(resourcePath.getName());

        setIcon(NavTreeIcon.createIcon("nav/folder-closed.png"));
    }

    @Override
    public String getWorkspaceName() {
        return "perspective-workspace";
    }

    @Override
    public Icon getExpandedIcon() {
        return expandedIcon;
    }

    @Override
    protected AbstractNavTreeNode createChildNode(Resource resource) {
        // Only style class resources produce nodes; a resource of any other type returns null.
        if (StyleClassConfig.RESOURCE_TYPE.equals(resource.getResourceType())) {
            if (resource.isFolder()) {
                return new StyleClassFolderNode(context, resource);
            } else {
                return new StyleClassNavTreeNode(context, resource);
            }
        }
        return null;
    }

    private void addNewStyle() {
        // Opens the create dialog in this folder and checks proposed names against the same
        // pattern used for renames. The new resource's data is the JSON of a config whose base
        // variant has an empty declaration set.
        CreateResourceDialog.newBuilder()
            .setContext(context)
            .setFolder(resourcePath)
            .setNoun("Style Class")
            .setDefaultName("NewStyle")
            .setNamePredicate(s -> StyleClassConfig.VALID_NAME_PATTERN.matcher(s).matches())
            .setResourceBuilder(builder -> {
                StyleVariantConfig baseVariant = new StyleVariantConfig();
                baseVariant.style = new StyleDeclarations();
                StyleClassConfig config = new StyleClassConfig(baseVariant);
                String json = gson.toJson(config);
                builder.setApplicationScope(1).putData(json);
            })
            // Open the new style in the editor once it has been created
            .setOnAfterCreated(path -> {
                // The two invokeLater calls run in order, so the folder expands before the editor
                // opens; orElseThrow raises if the created path can't be found in the project.
                EventQueue.invokeLater(this::expand);
                EventQueue.invokeLater(() -> NamedStyleEditorFrame.openEditor(
                    context, context.getProject().getResource(path).orElseThrow(RuntimeException::new)));
            })
            .buildAndDisplay();
    }

    @Override
    protected boolean requiresRecreate(ResourceId id) {
        // The stylesheet is a child of this folder but has a different resource type, so a change
        // to it must also rebuild this node.
        return super.requiresRecreate(id) || id.getResourceType().equals(StylesheetConfig.RESOURCE_TYPE);
    }

    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        // requireNonNull throws when no project is open. A null from map gives an empty Optional,
        // so a node without a workspace adds no stylesheet node. When there is one, it comes
        // before the base class children.
        return Stream.concat(Objects.requireNonNull(context.getProject())
                          .getSingletonResource(StylesheetConfig.RESOURCE_TYPE)
                          .map(stylesheet -> {
                              return workspace != null ? new StylesheetNode(context, workspace, stylesheet) : null;
                          })
                          .stream(),
                      super.loadChildren().stream()).collect(Collectors.toList());
    }

    @Override
    public void onSelected() {
        UndoManager.getInstance().setSelectedContext(undoContext);
    }

    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> children, DeleteReason reason) {
        // The children are cast unchecked to resource nodes. The reason supplies the verb key, so
        // a cut and a delete are labelled differently. An undo entry is recorded only when execute
        // reports success.
        ResourceDeleteAction delete = new ResourceDeleteAction(
            context,
            (List<AbstractResourceNavTreeNode>) children,
            reason.getActionWordKey(), "perspective.NamedStyles.Noun"
        );
        if (delete.execute()) {
            UndoManager.getInstance().add(delete, StyleClassConfig.ROOT_FOLDER);
        }
    }

    @Override
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        List<AbstractResourceNavTreeNode> navTreeChildren = (List<AbstractResourceNavTreeNode>) selectedChildren;
        // Folders are left out of the CSS text but still go into the resource copy. For two styles
        // A and B, the text is A's CSS, a newline, then B's CSS.
        final List<Resource> resources = AbstractResourceUndoAction.extractProjectResources(navTreeChildren);
        final String css = resources.stream()
                                    .filter(resource -> !resource.isFolder())
                                    .map(resource -> {
                                        StyleClassConfig config = StyleClassConfig.fromProjectResource(resource, gson);
                                        return config.toCss(resource.getResourceName());
                                    }).collect(Collectors.joining("\n"));

        // Carries both plain CSS text and the resource flavor, so a text target receives CSS while
        // canPaste accepts the resource flavor.
        return new MultiplexedTransferable(
            new StringSelection(css),
            createResourceCopy(resources)
        );
    }

    @Override
    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        // The copy has to be taken before the delete, because the delete removes the resources
        // that doCopy reads.
        Transferable tx = doCopy(selectedChildren);
        doDelete(selectedChildren, DeleteReason.Cut);
        return tx;
    }

    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        // the stylesheet node can also be deleted on its own
        boolean isStylesheet = selectedChildren.size() == 1 &&
                            selectedChildren.get(0) instanceof StylesheetNode;
        // A selection of exactly one stylesheet node is accepted even when the base check rejects
        // it.
        return super.canDelete(selectedChildren) || isStylesheet;
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable data) {
        // Only the flavor is checked here; whether the data holds usable styles is checked in
        // doPaste.
        return data != null && data.isDataFlavorSupported(ResourceTransferUtil.DATA_FLAVOR);
    }

    @Override
    public boolean canDrag(List<AbstractNavTreeNode> draggedChildren) {
        return true;
    }

    @Override
    public boolean canDrop(AbstractNavTreeNode dropTarget, List<DataFlavor> flavors) {
        // Drops are accepted only onto a folder node of this class, not onto a style leaf,
        // although doPaste also handles leaf targets.
        return dropTarget instanceof StyleClassFolderNode;
    }

    @Override
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable data, boolean isDrop) {
        try {
            // The first selected node is the paste target. An empty selection throws here, and the
            // outer catch reports it.
            AbstractNavTreeNode node = selectedChildren.get(0);

            // Pasting onto the source of the copy is refused silently, without an error dialog.
            if (pastingOnSelf(selectedChildren, data)) {
                return false;
            }

            List<Resource> transferResources;
            try {
                // Malformed JSON becomes a localized wrong-format error. An empty result means the
                // clipboard held no style class resources.
                transferResources = ResourceTransferUtil.fromTransferable(data, StyleClassConfig.RESOURCE_TYPE);
            } catch (JsonSyntaxException je) {
                throw new LocalizedMessageException("perspective.NamedStyles.Paste.WrongFormat");
            }

            if (transferResources.isEmpty()) {
                throw new LocalizedMessageException("perspective.NamedStyles.Paste.NoStyles");
            }

            AbstractResourceNavTreeNode pasteParent;
            // pasting onto a style puts the copies into that style's folder
            if (node instanceof StyleClassNavTreeNode) {
                pasteParent = (AbstractResourceNavTreeNode) node.getParent();
            }
            else {
                // Any node that is neither a style leaf nor a folder of this class fails this
                // cast, and the outer catch reports it.
                pasteParent = (StyleClassFolderNode) node;
            }

            ResourcePasteAction action = new ResourcePasteAction(context, node, pasteParent, transferResources, "style");
            action.setNameFormat("_%s");
            if (!action.execute()) {
                return false;
            }

            // The undo entry is recorded only after a successful execute; expanding is queued on
            // the event thread.
            UndoManager.getInstance().add(action, undoContext);
            EventQueue.invokeLater(this::expand);
        } catch (Exception ex) {
            ErrorUtil.showError(ex);
            return false;
        }
        return true;
    }

    @Override
    public boolean isEditActionHandler() {
        return true;
    }

    @Override
    public boolean isValidName(@Nonnull String aName) {
        // Uses the same pattern as the create dialogs and the leaf node, so renames obey the same
        // rule as creation.
        return StyleClassConfig.VALID_NAME_PATTERN.matcher(aName).matches();
    }

    @Override
    protected String getInvalidNameErrorMessage(String attemptedName) {
        return BundleUtil.i18n("perspective.NamedStyles.InvalidName", attemptedName);
    }

    /**
     * Built once per node and reused by each popup menu; it runs the new-style dialog.
     */
    private final Action newNamedStyleAction = new AbstractAction(BundleUtil.i18n("perspective.NamedStyles.NavParent.New")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            addNewStyle();
        }
    };

    @Override
    protected void initPopupMenu(
        JPopupMenu menu,
        TreePath[] paths,
        List<AbstractNavTreeNode> selection,
        int modifiers
    ) {
        // Edit actions are set up before any items are added. The menu order is: new style, new
        // folder, separator, the optional enable-stylesheet item with its separator, then the edit
        // actions.
        setupEditActions(paths, selection);
        menu.add(newNamedStyleAction);
        // Passes this node's type, scope and resource; the resource is null when the node has
        // none.
        menu.add(new NewStyleFolderAction(
            context,
            getResourcePath().getResourceType(),
            resourceScope,
            getProjectResource().orElse(null),
            this
        ));
        menu.addSeparator();

        // The enable item appears only on the resource type's root folder, with an open project
        // that has no stylesheet resource yet.
        if (getResourcePath().isResourceTypeFolder() && context.getProject() != null && !isStylesheetResourcePresent(
            context.getProject())) {
            menu.add(enableStylesheetAction);
            menu.addSeparator();
        }

        addEditActions(menu);
    }

    private boolean isStylesheetResourcePresent(DesignableProject project) {
        return project.getResource(StylesheetConfig.RESOURCE_TYPE.rootPath()).isPresent();
    }

    /**
     * Writes the stylesheet resource at the type's root path, holding one stylesheet.css entry
     * that starts with a header comment. After the write, the event thread expands the node and
     * opens the stylesheet in this node's workspace.
     */
    private final Action enableStylesheetAction = BaseAction.create(
        "perspective.EnableStylesheetAction",
        VectorIcons.get("file-text"),
        () -> {
            DesignableProject project = Objects.requireNonNull(this.context.getProject(), "Project cannot be null");

            project.createOrModify(
                StylesheetConfig.RESOURCE_TYPE.rootPath(),
                builder -> builder.putData("stylesheet.css",
                                           "/* Direct stylesheet authoring is an advanced feature. Knowledge of CSS required.*/\n\n")
                    .setApplicationScope(1)
            );

            EventQueue.invokeLater(() -> {
                expand();
                this.workspace.open(StylesheetConfig.RESOURCE_TYPE.rootPath());
            });
        }
    );

    /**
     * Replaces the base folder dialog so that folder names must also match the style class name
     * pattern.
     */
    private static class NewStyleFolderAction extends FolderNode.NewFolderAction {

        NewStyleFolderAction(DesignerContext context,
                             ResourceType resourceType,
                             int scope,
                             Resource parent,
                             AbstractResourceNavTreeNode parentNode) {
            super(context, resourceType, scope, parent, parentNode);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Without a parent resource, the new folder goes under the root path of the resource
            // type.
            CreateResourceDialog.CreateResourceDialogBuilder builder = CreateResourceDialog.newBuilder()
                                .setContext(context)
                                .setFolder(parent == null ?
                                           resourceType.rootPath() :
                                           parent.getResourcePath())
                                .setNoun("Folder")
                                .setDefaultName("Folder")
                                .setNamePredicate(s -> StyleClassConfig.VALID_NAME_PATTERN.matcher(s).matches())
                                .setResourceBuilder(folderBuilder -> folderBuilder.setApplicationScope(scope)
                                                                                  .setFolder(true));
            AbstractResourceNavTreeNode parentNode = getParentNode();
            // Fails before the dialog opens when there is no parent node to select the new folder
            // in.
            Objects.requireNonNull(parentNode);
            builder.setOnAfterCreated(selectedPath -> parentNode.selectChild(selectedPath))
                   .buildAndDisplay();
        }
    }

    /**
     * Only a top-level node that currently has a stylesheet child adds the stylesheet path.
     * Exporting the styles root then also exports the stylesheet; in every other case the list is
     * empty.
     */
    protected List<ResourcePath> getAdditionalExportIds() {
        List<ResourcePath> ids = new ArrayList<>();
        if (isTopLevelNode() && children.stream().anyMatch(StylesheetNode.class::isInstance)) {
            ids.add(StylesheetConfig.RESOURCE_PATH);
        }
        return ids;
    }
}
