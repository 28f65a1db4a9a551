/*
 * Represents one component of a view as a node in the designer's navigation tree, built from a
 * ComponentStructure whose path is also parsed into a list of integer indices used for lookup.
 * Child nodes are loaded from the structure's children, with a pipes folder placed first when the
 * structure has pipes. When a new structure arrives, update either recreates the subtree or
 * updates it in place, gathering child renames into one delayed recreate. Once installed, the node
 * listens on its editor's event bus for deep-selection changes, which drive the badges and
 * context-menu actions it offers.
 */
package com.garvozo.perspective.designer.workspace.nav;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.client.util.gui.tree.BadgeFetcher;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.messages.property.WritePropertyChange;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.perspective.designer.model.ComponentStructure;
import com.garvozo.perspective.designer.workspace.ComponentDetails;
import com.garvozo.perspective.designer.workspace.DeepSelection;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.events.DeepSelectionChangeEvent;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.apache.commons.lang3.StringUtils;

public class ComponentNode extends AbstractNavTreeNode {

    /**
     * A single static instance is shared by every node, so its enabled state is set again each
     * time getDeleteAction is called. When no action handler is set, it does nothing; otherwise it
     * deletes the current selection with the Delete reason.
     */
    private static final AbstractNavTreeNode.PopupAction deleteAction =
        new AbstractNavTreeNode.PopupAction("Actions.Delete", VectorIcons.get("delete")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (actionHandler != null)
                    actionHandler.doDelete(selection, DeleteReason.Delete);
            }
        };

    /**
     * Badges are fetched once per class and shared across all nodes; addBadges chooses which of
     * them to show.
     */
    private static final Badge DEEP_SELECT_BADGE = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.DEEP_SELECT);
    private static final Badge CUSTOM_BADGE = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.CUSTOM_METHOD);
    private static final Badge MESSAGE_HANDLER_BADGE = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.MESSAGE_HANDLER);
    private static final Badge BINDING_BADGE = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.BINDING);
    private static final Badge EXTENSION_FUNCTION_BADGE = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.EXTENSION_FUNCTION);
    private static final Badge EVENT_BADGE = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.EVENT);
    private static final Badge PROPERTY_CHANGE_SCRIPT_BADGE = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.PROPERTY_CHANGE_SCRIPT);
    private static final Badge DUPLICATE_NAME = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.DUPLICATE_NAME);

    private final AbstractNavTreeNode.PopupAction deepSelectAction = new AbstractNavTreeNode.PopupAction(
        "perspective.Actions.DeepSelect", VectorIcons.get("deep-select")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            // This acts on the selected node rather than on this node, and only when exactly one
            // ComponentNode is selected and it has an editor.
            if (selection != null && selection.size() == 1 && selection.get(0) instanceof ComponentNode) {
                ComponentNode node = (ComponentNode) selection.get(0);
                if (node.editor != null) {
                    node.editor.setDeepSelection(node.getPath());
                }
            }
        }
    };

    /**
     * Null when the node is shown without a view editor; in that case there is no tooltip or icon,
     * no event-bus registration, no renaming, and only the basic menu entries.
     */
    @Nullable
    private final ViewResourceEditor editor;

    // We store the structure so we can get the path and do other operations
    // like recreate it when a child of this node changes.
    private ComponentStructure structure;
    /**
     * The structure path as parsed indices, compared by findChild; the unparsed string is kept for
     * matching deep-selection paths.
     */
    private List<Integer> addressPath;
    private String addressPathString;
    private boolean deepSelected;
    /**
     * Set only by the sibling check that install schedules, and drives the duplicate-name badge.
     */
    private boolean duplicateName = false;

    /**
     * The folder that loadChildren prepends when the structure has pipes, and null otherwise,
     * which tells update whether the pipes can be updated in place.
     */
    private PipesFolderNode pipesFolderNode;

    // Set while updating children so that their renames are collected into a single recreate of this node.
    private boolean ignoreChildNameChanges;
    /**
     * Set when a child reports a rename while ignoreChildNameChanges is true, and read and cleared
     * at the end of update.
     */
    private boolean childNameChanged;

    public ComponentNode(
        @Nullable ViewResourceEditor editor,
        ComponentStructure component) {
        this.editor = editor;

        // The name, path and deep-selection state are set before the registry lookup below, so the
        // node has text even when no descriptor is found.
        setStructure(component);

        // Without an editor no tooltip or icon is set.
        Optional.ofNullable(editor)
            .map(ViewResourceEditor::getContext)
            .map(PerspectiveDesignerInterface::get)
            .map(PerspectiveDesignerInterface::getDesignerComponentRegistry)
            .map(ComponentRegistry::get)
            .map(map -> map.get(component.type))
            .ifPresent(descriptor -> {
                setTooltip(descriptor.name());
                descriptor.getIcon().ifPresent(icon -> setIcon(icon));
            });
    }

    /**
     * For example, "view.0:2:1" becomes [0, 2, 1]; a path with no '.' is split as a whole.
     * StringUtils.split drops empty tokens, so an empty remainder gives an empty list, and any
     * token that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    static List<Integer> parsePath(String path) {
        // Drops anything up to the first '.' and reads the remaining ':'-separated indices.
        String justPath = path;
        if (path.contains(".")) {
            justPath = path.substring(path.indexOf('.') + 1);
        }

        return Arrays.stream(StringUtils.split(justPath, ':'))
            .map(Integer::parseInt)
            .collect(Collectors.toList());
    }

    public PipesFolderNode getPipesFolderNode() {
        return pipesFolderNode;
    }

    @Nullable
    public ViewResourceEditor getEditor() {
        return editor;
    }

    @Override
    public void install(AbstractNavTreeNode parent) {
        super.install(parent);

        if (editor != null) {
            // Registration makes Guava's EventBus deliver DeepSelectionChangeEvent to
            // onDeepSelectionChanged.
            editor.getEventBus().register(this);
        }
        // The sibling scan is queued to run later on the event thread, so it sees the parent's
        // children as they are then. A sibling with an equal name, including two null names, marks
        // this node as a duplicate; nothing here ever clears the flag.
        EventQueue.invokeLater(() -> {
            for (int i = 0; i < parent.getChildCount(); i++) {
                AbstractNavTreeNode node = parent.getChildAt(i);
                if (node != null && node != this) {
                    if (Objects.equals(node.getName(), this.getName()))
                        duplicateName = true;
                }
            }
        });
    }

    @Override
    protected void uninstall() {
        super.uninstall();
        if (editor != null) {
            try {
                // Guava's EventBus throws IllegalArgumentException when unregistering an object
                // that has no registered handlers, so that case is ignored.
                editor.getEventBus().unregister(this);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    @SuppressWarnings("unchecked")
    protected void addEditActions(JPopupMenu menu) {
        menu.add(deepSelectAction);
        menu.addSeparator();
        menu.add(renameAction);

        menu.add(cutAction);
        menu.add(copyAction);
        if (editor != null) {
            menu.add(editor.getWorkspace().viewWorkspaceActions.duplicate);
        }
        menu.add(pasteAction);
        if (editor != null) {
            menu.add(editor.getWorkspace().viewWorkspaceActions.pasteAndReplace);
        }
        menu.add(getDeleteAction());

        if (editor != null) {
            ViewWorkspace workspace = editor.getWorkspace();

            menu.addSeparator();
            menu.add(workspace.viewWorkspaceActions.moveToBack);
            menu.add(workspace.viewWorkspaceActions.moveBackward);
            menu.add(workspace.viewWorkspaceActions.moveForward);
            menu.add(workspace.viewWorkspaceActions.moveToFront);

            menu.addSeparator();
            // Wrapping and the type-specific entries are offered only for a single selection that
            // is neither the root container nor the view itself.
            if (editor.getSelection().getSelectionCount() == 1 && !editor.getSelection().containsRootContainer() && !editor.getSelection().isView()) {
                final JMenu wrapInMenu = new JMenu(BundleUtil.i18n("perspective.WrapIn.Menu.Name"));
                for (Action wrapAction : workspace.viewWorkspaceActions.wrapInActions) {
                    wrapInMenu.add(wrapAction);
                }
                menu.add(wrapInMenu);
                ComponentDetails details = editor.getSelection().getComponentDetails().get(0);
                // The extra entry is picked by exact component type string: editDrawing for
                // "ia.shapes.svg", and modifySourceView for the view and flex-repeater types
                // below.
                if (details.componentType.equals("ia.shapes.svg")) {
                    menu.add(editor.getWorkspace().viewWorkspaceActions.editDrawing);
                }
                if (details.componentType.equals("ia.display.view") || details.componentType.equals("ia.display.flex-repeater")) {
                    menu.add(editor.getWorkspace().viewWorkspaceActions.modifySourceView);
                }

                menu.addSeparator();
            }
            menu.add(workspace.viewWorkspaceActions.configureEvents);
            menu.add(workspace.viewWorkspaceActions.configureScripts);

            if (editor.getSelection().getSelectionCount() == 1) {
                menu.addSeparator();
                menu.add(workspace.viewWorkspaceActions.configurationExplorer);
            }
        }
    }

    @Override
    protected Iterable<PopupAction> getPopupActions() {
        // Keeps the inherited popup actions and adds deep select after them.
        return Iterables.concat(super.getPopupActions(), List.of(deepSelectAction));
    }

    @Override
    @Nonnull
    protected PopupAction getDeleteAction() {
        boolean deleteActionEnabled = true;
        // Deletion is disabled whenever the editor's selection includes the root container;
        // without an editor it stays enabled.
        if (editor != null)
            deleteActionEnabled = !editor.getSelection().containsRootContainer();

        deleteAction.setEnabled(deleteActionEnabled);

        return deleteAction;
    }

    public boolean isEditable() {
        // Editing needs an editor because onEdit writes through the editor's bridge.
        return editor != null;
    }

    public void onEdit(String newTextValue) {
        if (editor != null) {
            // The rename is sent as a write to the meta "name" property at this component's path,
            // with the new text serialized through JsonPrimitive. The tree text changes only when
            // an updated structure comes back through update and setStructure.
            editor.getBridge().writeProperty(new WritePropertyChange(
                structure.path,
                PropertyType.meta,
                "name",
                new JsonPrimitive(newTextValue).toString()
            ), true);
        }
    }

    @Subscribe
    public void onDeepSelectionChanged(DeepSelectionChangeEvent event) {
        DeepSelection deepSelection = event.deepSelection;
        // A node is deep-selected only when its path string exactly equals the event's path; a
        // null deep selection clears the flag on every node.
        deepSelected = deepSelection != null && Objects.equals(addressPathString, deepSelection.path);

        refresh();
    }

    public String getPath() {
        return structure.path;
    }

    void setStructure(ComponentStructure structure) {
        ComponentStructure oldStructure = this.structure;
        this.structure = structure;

        // A blank name falls back to the component type, so a structure with name "" and type
        // "ia.display.label" shows "ia.display.label".
        String text = StringUtils.isBlank(structure.name) ? structure.type : structure.name;
        setName(text);
        setText(text);

        // The path is parsed only on the first call or when the path changes, which saves
        // re-parsing on updates that leave the path the same.
        if (oldStructure == null || !oldStructure.path.equals(structure.path)) {
            addressPathString = structure.path;
            addressPath = parsePath(structure.path);
        }

        if (editor != null) {
            DeepSelection deepSelection = editor.getDeepSelection();
            // The flag is recomputed from the editor's current deep selection, so a node created
            // or moved after a deep-selection event still shows the correct state.
            this.deepSelected = (deepSelection != null && Objects.equals(addressPathString, deepSelection.path));

            refresh();
        }
    }

    /**
     * Adds badges for this component's deep selection, bindings, scripts, handlers, events and duplicate name.
     *
     * @param renderer the renderer receiving the badges
     */
    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        // The deep-select badge appears only when this node's editor is the workspace's selected
        // editor, so a deep selection in another open view shows nothing here.
        if (deepSelected && editor != null && editor.equals(editor.getWorkspace().getSelectedEditor())) {
            renderer.addBadge(DEEP_SELECT_BADGE, selected);
        }
        if (structure.hasBindings) {
            renderer.addBadge(BINDING_BADGE, selected);
        }
        if (structure.hasPropertyChangeScripts) {
            renderer.addBadge(PROPERTY_CHANGE_SCRIPT_BADGE, selected);
        }
        if (structure.hasCustomMethods) {
            renderer.addBadge(CUSTOM_BADGE, selected);
        }
        if (structure.hasMessageHandlers) {
            renderer.addBadge(MESSAGE_HANDLER_BADGE, selected);
        }
        if (structure.hasExtensionFunctions) {
            renderer.addBadge(EXTENSION_FUNCTION_BADGE, selected);
        }
        if (structure.hasEvents) {
            renderer.addBadge(EVENT_BADGE, selected);
        }
        if (duplicateName) {
            renderer.addBadge(DUPLICATE_NAME, selected);
        }
    }

    /**
     * Updates this node and its children to match the given structure.
     *
     * @param structure the new structure to represent
     */
    void update(ComponentStructure structure) {
        final ComponentStructure oldStructure = this.structure;
        // The old pipes are saved before setStructure replaces the field, because the comparison
        // below needs both arrays.
        final String[] oldStructurePipes = this.structure.pipes;

        setStructure(structure);

        // If part of the structure changes that means the children are now probably different, so
        // we have to recreate the children.
        if (!structure.equalsIgnoreChildStructureAndPipes(oldStructure)) {
            recreate();
        } else {
            // There are four cases. With no folder and new pipes, the node is recreated to add the
            // folder. With a folder and pipes still present, the folder is updated in place. With
            // a folder and no pipes left, the node is recreated to remove it. With no folder and
            // no pipes, nothing happens.
            if (!Arrays.equals(structure.pipes, oldStructurePipes)) {
                // Pipes changed, same as above, if a pipe is added or removed, we have to recreate
                boolean newPipesExist = structure.pipes != null && structure.pipes.length > 0;
                if (pipesFolderNode == null) {
                    if (newPipesExist) {
                        recreate();
                    }
                } else if (newPipesExist) {
                    pipesFolderNode.update(structure.pipes);
                } else {
                    recreate();
                }
            }

            if (this.children != null) {
                // Non-component children such as the pipes folder are filtered out, so the i-th
                // ComponentNode child is paired with structure.children[i]; the two must line up
                // in order for each child to receive its own structure.
                List<ComponentNode> componentNodes = this.children.stream()
                    .filter(n -> n instanceof ComponentNode)
                    .map(n -> (ComponentNode) n)
                    .collect(Collectors.toList());

                try {
                    // While the flag is set, renames caused by these child updates only mark
                    // childNameChanged instead of notifying straight away; the finally block
                    // clears the flag even if a child update throws.
                    ignoreChildNameChanges = true;
                    for (int i = 0; i < componentNodes.size(); i++) {
                        ComponentNode childNode = componentNodes.get(i);
                        childNode.update(structure.children[i]);
                    }
                } finally {
                    ignoreChildNameChanges = false;
                    if (childNameChanged) {
                        // A child was renamed, so recreate this node
                        EDTUtil.coalescingInvokeLater(new RecreateNode(ComponentNode.this), 500);
                        childNameChanged = false;
                    }
                }
            }
        }
    }

    @Override
    protected void notifyChildNameChanged(AbstractNavTreeNode child) {
        // Outside an update, renames go to the inherited handling; during an update they are only
        // recorded.
        if (!ignoreChildNameChanges)
            super.notifyChildNameChanged(child);
        else
            childNameChanged = true;
    }

    public Optional<ComponentNode> findChild(List<Integer> path) {
        // The depth is this node's own path length, so the next path level is one index longer.
        // For example, from [0] looking for [0, 2, 1], the search picks the child whose path is
        // [0, 2], which then picks [0, 2, 1], and that node returns itself.
        int depth = addressPath.size();

        // Recursively find the closest descendant that matches this path.
        if (path.size() > depth && getChildCount() > 0) {
            // Search only for the next level down, one level at a time.
            List<Integer> nextPathDown = path.subList(0, depth + 1);

            // Only the first child with a matching prefix is followed; if none matches, the result
            // is empty and no other branch is searched.
            return children.stream()
                .filter(child -> child instanceof ComponentNode && ((ComponentNode) child).addressPath.equals(nextPathDown))
                .findFirst()
                .flatMap(child -> ((ComponentNode) child).findChild(path));
        } else if (path.size() == depth && path.equals(addressPath)) {
            // At this node... return ourself
            return Optional.of(this);
        } else {
            // No more children left on this branch, nothing matches.
            return Optional.empty();
        }
    }

    protected List<AbstractNavTreeNode> loadChildren() {
        // A null children array makes this a leaf and returns null, while an empty array returns
        // an empty list.
        if (structure.children != null) {
            List<AbstractNavTreeNode> children = Arrays.stream(structure.children)
                .map(child -> new ComponentNode(editor, child))
                .collect(Collectors.toList());
            // The folder goes at index 0, ahead of the component children, and the field is reset
            // to null when there are no pipes so that update sees the current state.
            if (structure.pipes != null && structure.pipes.length > 0) {
                pipesFolderNode = new PipesFolderNode(editor, structure.pipes);
                children.add(0, pipesFolderNode);
            } else {
                pipesFolderNode = null;
            }
            return children;
        }
        return null;
    }

    /**
     * Recreates the given node. Instances for the same node are equal, so coalesced invocations collapse into one.
     */
    private static class RecreateNode implements Runnable {

        /**
         * The node to recreate when this runs. equals compares it by identity, so two RecreateNode
         * objects are equal only when they target the same node.
         */
        private final ComponentNode parentNode;

        RecreateNode(ComponentNode parentNode) {
            this.parentNode = parentNode;
        }

        @Override
        public void run() {
            parentNode.recreate();
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof RecreateNode) && parentNode == ((RecreateNode) obj).parentNode;
        }
    }
}
