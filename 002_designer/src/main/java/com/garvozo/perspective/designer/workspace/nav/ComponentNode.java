/*
 * Shows one component of a view as a node in the designer's navigation tree, built from a
 * ComponentStructure that carries the component's path, name, type, flags, pipes and child
 * structures. The constructor and setStructure derive the shown text and a numeric address path
 * from that structure. loadChildren turns child structures into more ComponentNodes and puts a
 * PipesFolderNode first when pipes exist. update walks a fresh structure down the existing tree
 * and recreates a node only when more than its children or pipes changed. While installed, the
 * node listens on the editor's event bus for deep-selection changes, which, with the structure
 * flags, decide the badges that addBadges draws.
 */
package com.garvozo.perspective.designer.workspace.nav;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.icons.VectorIcons;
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
     * Being static, one action is shared by every ComponentNode and cannot reach any one node, so
     * it deletes whatever selection the action holds when it fires.
     */
    private static final AbstractNavTreeNode.PopupAction deleteAction = new AbstractNavTreeNode.PopupAction(
            "Actions.Delete",
            VectorIcons.get("delete")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // With no handler set, choosing Delete does nothing.
            if (actionHandler != null) {
                actionHandler.doDelete(selection, DeleteReason.Delete);
            }
        }
    };

    /**
     * Badges are fetched once when the class loads and are reused by every node on each render.
     */
    private static final Badge DEEP_SELECT_BADGE =
            BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.DEEP_SELECT);

    private static final Badge CUSTOM_BADGE =
            BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.CUSTOM_METHOD);
    private static final Badge MESSAGE_HANDLER_BADGE =
            BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.MESSAGE_HANDLER);
    private static final Badge BINDING_BADGE =
            BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.BINDING);
    private static final Badge EXTENSION_FUNCTION_BADGE =
            BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.EXTENSION_FUNCTION);
    private static final Badge EVENT_BADGE =
            BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.EVENT);
    private static final Badge PROPERTY_CHANGE_SCRIPT_BADGE =
            BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.PROPERTY_CHANGE_SCRIPT);
    private static final Badge DUPLICATE_NAME =
            BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.DUPLICATE_NAME);

    /**
     * Per-instance, but it acts on the selected node's editor, not necessarily this node's; it
     * does nothing unless exactly one ComponentNode is selected.
     */
    private final PopupAction deepSelectAction = new PopupAction(
            "perspective.Actions.DeepSelect",
            VectorIcons.get("deep-select")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (selection != null && selection.size() == 1 && selection.get(0) instanceof ComponentNode) {
                ComponentNode node = (ComponentNode) selection.get(0);

                if (node.editor != null) {
                    node.editor.setDeepSelection(node.getPath());
                }
            }
        }
    };

    /**
     * Null means the node is not tied to an editor, so tooltip and icon lookup, event-bus
     * listening, deep selection, in-place rename and the editor-only menu items are all skipped.
     */
    @Nullable
    private final ViewResourceEditor editor;
    private ComponentStructure structure;
    /**
     * Numeric form of the path (see parsePath); findChild matches on it.
     */
    private List<Integer> addressPath;
    /**
     * Raw path string as of the last path change, compared against DeepSelection.path.
     */
    private String addressPathString;

    private boolean deepSelected;
    /**
     * Set to true only in install, when a sibling has the same name; it drives the duplicate-name
     * badge.
     */
    private boolean duplicateName = false;

    /**
     * Assigned in loadChildren: the folder node when the structure has pipes, otherwise null;
     * update uses it to tell whether pipes were showing.
     */
    private PipesFolderNode pipesFolderNode;

    public ComponentNode(@Nullable ViewResourceEditor editor, ComponentStructure component) {
        this.editor = editor;

        // Runs before the descriptor lookup so name, text and address path exist even when no
        // descriptor is found.
        setStructure(component);

        // Optional.map turns any null step (no editor, interface, registry, map or entry for this
        // type) into empty, in which case no tooltip or icon is set here.
        Optional.ofNullable(editor)
                .map(ViewResourceEditor::getContext)
                .map(PerspectiveDesignerInterface::get)
                .map(PerspectiveDesignerInterface::getDesignerComponentRegistry)
                .map(ComponentRegistry::get)
                .map(map -> map.get(component.type))
                .ifPresent(descriptor -> {
                    setTooltip(descriptor.name());
                    descriptor.getIcon().ifPresent(this::setIcon);
                });
    }

    /**
     * Drops everything up to the first dot, then splits on ':' into integers, e.g. "root.0:2" ->
     * "0:2" -> [0, 2]. StringUtils.split skips empty tokens, and every remaining segment must be
     * numeric, or parseInt throws NumberFormatException.
     */
    static List<Integer> parsePath(String path) {
        String justPath = path;

        // If necessary shave off the root path prefix: root.xyx.abc -> xyx.abc
        if (path.contains(".")) {
            justPath = path.substring(path.indexOf('.') + 1);
        }

        return Arrays
                .stream(StringUtils.split(justPath, ':'))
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
        // Registering on the editor's bus is what lets onDeepSelectionChanged receive events;
        // uninstall reverses it.
        super.install(parent);

        if (editor != null) {
            editor.getEventBus().register(this);
        }

        // Schedule on the queue so that all component nodes will be installed,
        // which means that the parent node's children will be listed.
        EventQueue.invokeLater(() -> {
            for (int i = 0; i < parent.getChildCount(); i++) {
                AbstractNavTreeNode node = parent.getChildAt(i);

                // Compares against every other child of the parent, whatever its node type.
                if (node != null && node != this && Objects.equals(node.getName(), this.getName())) {
                    duplicateName = true;
                }
            }
        });
    }

    @Override
    protected void uninstall() {
        // A Guava EventBus throws IllegalArgumentException when unregistering a listener it does
        // not hold, so that exception is swallowed.
        super.uninstall();

        if (editor != null) {
            try {
                editor.getEventBus().unregister(this);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Without an editor, only deep select, rename, cut, copy, paste and delete are added.
     */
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
        menu.add(getDeleteAction());

        if (editor != null) {
            ViewWorkspace workspace = editor.getWorkspace();

            menu.addSeparator();
            menu.add(workspace.viewWorkspaceActions.moveToBack);
            menu.add(workspace.viewWorkspaceActions.moveBackward);
            menu.add(workspace.viewWorkspaceActions.moveForward);
            menu.add(workspace.viewWorkspaceActions.moveToFront);
            menu.addSeparator();

            // Wrap-in and modify-source-view items appear only for exactly one selected component
            // that is neither the root container nor the view.
            if (editor.getSelection().getSelectionCount() == 1 &&
                !editor.getSelection().containsRootContainer() &&
                !editor.getSelection().isView()) {

                JMenu wrapInMenu = new JMenu(BundleUtil.i18n("perspective.WrapIn.Menu.Name"));
                for (Action wrapAction : workspace.viewWorkspaceActions.wrapInActions) {
                    wrapInMenu.add(wrapAction);
                }
                menu.add(wrapInMenu);

                // Indexing 0 relies on the selection count having just been checked as 1.
                ComponentDetails details = editor.getSelection().getComponentDetails().get(0);
                // Only these two component types get the modify-source-view item.
                if (details.componentType.equals("ia.display.view") ||
                    details.componentType.equals("ia.display.flex-repeater")) {

                    menu.add(editor.getWorkspace().viewWorkspaceActions.modifySourceView);
                }

                menu.addSeparator();
            }

            menu.add(workspace.viewWorkspaceActions.configureEvents);
            menu.add(workspace.viewWorkspaceActions.configureScripts);
        }
    }

    @Override
    protected Iterable<PopupAction> getPopupActions() {
        // Adds deep select to the inherited popup actions.
        return Iterables.concat(
                super.getPopupActions(),
                List.of(deepSelectAction)
        );
    }

    @Nonnull
    protected PopupAction getDeleteAction() {
        return deleteAction;
    }

    public boolean isEditable() {
        // We can only support in-place editing if we're actually coupled to a ViewResourceEditor
        return (editor != null);
    }

    /**
     * Renames by writing the meta property "name" of this component, JSON-encoded: typing Label 1
     * sends "\"Label 1\"".
     */
    public void onEdit(String newTextValue) {
        if (editor != null) {
            editor
                    .getBridge()
                    .writeProperty(
                            new WritePropertyChange(
                                    structure.path,
                                    PropertyType.meta,
                                    "name",
                                    new JsonPrimitive(newTextValue).toString()), true);
        }
    }

    @Subscribe
    public void onDeepSelectionChanged(DeepSelectionChangeEvent event) {
        DeepSelection deepSelection = event.deepSelection;

        // A null deep selection clears the flag; otherwise it holds only when the deep-selected
        // path equals this node's path string.
        deepSelected = (
                deepSelection != null &&
                Objects.equals(addressPathString, deepSelection.path)
        );

        refresh();
    }

    public String getPath() {
        return structure.path;
    }

    /**
     * Replaces the structure and refreshes everything derived from it; the constructor and update
     * both route through here.
     */
    void setStructure(ComponentStructure structure) {
        ComponentStructure oldStructure = this.structure;
        this.structure = structure;

        // A blank name (null, empty or whitespace) falls back to the component type, so the node
        // always has a label.
        String text = StringUtils.isBlank(structure.name) ? structure.type : structure.name;
        setName(text);
        setText(text);

        // If the paths are the same, then the address path hasn't changed
        if (oldStructure == null || !oldStructure.path.equals(structure.path)) {
            this.addressPathString = structure.path;
            this.addressPath = parsePath(structure.path);
        }

        if (editor != null) {
            // Reads the editor's current deep selection so a node built or updated after the event
            // was posted still shows the right state.
            DeepSelection deepSelection = editor.getDeepSelection();

            deepSelected = (
                    deepSelection != null &&
                    Objects.equals(addressPathString, deepSelection.path)
            );

            refresh();
        }
    }

    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        // The deep-select badge appears only while this node's editor is the workspace's selected
        // editor, so trees of other open views do not show it.
        if (deepSelected &&
            editor != null && editor.equals(editor.getWorkspace().getSelectedEditor())) {

            renderer.addBadge(DEEP_SELECT_BADGE, selected);
        }

        if (structure.hasBindings) {
            renderer.addBadge(BINDING_BADGE, selected);
        }

        if (structure.hasPropertyChangeScripts) {
            renderer.addBadge(PROPERTY_CHANGE_SCRIPT_BADGE, selected);
        }

        if (structure.hasMessageHandlers) {
            renderer.addBadge(MESSAGE_HANDLER_BADGE, selected);
        }

        if (structure.hasCustomMethods) {
            renderer.addBadge(CUSTOM_BADGE, selected);
        }

        if (structure.hasEvents) {
            renderer.addBadge(EVENT_BADGE, selected);
        }

        if (structure.hasExtensionFunctions) {
            renderer.addBadge(EXTENSION_FUNCTION_BADGE, selected);
        }

        if (duplicateName) {
            renderer.addBadge(DUPLICATE_NAME, selected);
        }
    }

    /**
     * Needs an existing structure, since it reads this.structure.pipes before setStructure
     * replaces it.
     */
    void update(ComponentStructure structure) {
        ComponentStructure oldStructure = this.structure;
        String[] oldStructurePipes = this.structure.pipes;
        setStructure(structure);

        // Any change beyond children and pipes rebuilds this node and its subtree; otherwise only
        // the pipes folder and the children are patched.
        if (!structure.equalsIgnoreChildStructureAndPipes(oldStructure)) {
            // Something other than just the children or their pipes has changed
            // Recreate this component node
            recreate();
        } else {
            // Maybe recreate the pipe folder if the state of pipes or our pipe folder has changed
            if (!Arrays.equals(structure.pipes, oldStructurePipes)) {
                // A null pipes array and an empty one both count as no pipes.
                boolean newPipesExist = structure.pipes != null && structure.pipes.length > 0;

                if (pipesFolderNode == null) {
                    if (newPipesExist) {
                        // the new structure has pipes, but ours don't, so recreate
                        recreate();
                    }
                } else {
                    if (newPipesExist) {
                        // the structure pipes aren't equal, update
                        pipesFolderNode.update(structure.pipes);
                    } else {
                        // we have pipes, but the new structure does not
                        recreate();
                    }
                }
            }

            // Nothing but the children have changed, allow those to update too
            if (children != null) {
                // The pipes folder is filtered out so that the i-th ComponentNode lines up with
                // structure.children[i].
                List<ComponentNode> componentNodes = children
                        .stream()
                        .filter(n -> n instanceof ComponentNode)
                        .map(n -> (ComponentNode) n)
                        .collect(Collectors.toList());

                // Children are paired by position, so this relies on the new structure having the
                // same children in the same order; a change there makes the parent comparison fail
                // and recreate first.
                for (int i = 0; i < componentNodes.size(); i += 1) {
                    componentNodes.get(i).update(structure.children[i]);
                }
            }
        }
    }

    /**
     * Descends one level per step using prefixes of the target path. E.g. from addressPath [0]
     * with target [0, 2, 1]: the child whose addressPath is [0, 2] is searched next, then its
     * child [0, 2, 1] returns itself because size and contents match.
     */
    public java.util.Optional<ComponentNode> findChild(List<Integer> path) {
        int depth = addressPath.size();

        // A target deeper than this node goes to the child whose address equals the next prefix;
        // with no children loaded the search ends empty.
        if (path.size() > depth && getChildCount() > 0) {
            List<Integer> nextPathDown = path.subList(0, depth + 1);

            return children.stream()
                    .filter(child -> (
                            child instanceof ComponentNode &&
                            ((ComponentNode) child).addressPath.equals(nextPathDown)
                    ))
                    .findFirst()
                    .flatMap(child -> ((ComponentNode) child).findChild(path));
        } else if (path.size() == depth && path.equals(addressPath)) {
            return Optional.of(this);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns null when the structure has no children array, and in that case no pipes folder is
     * made either.
     */
    protected List<AbstractNavTreeNode> loadChildren() {
        if (structure.children != null) {
            List<AbstractNavTreeNode> children = Arrays
                    .stream(structure.children)
                    .map(child -> new ComponentNode(editor, child))
                    .collect(Collectors.toList());

            if (structure.pipes != null && structure.pipes.length > 0) {
                pipesFolderNode = new PipesFolderNode(editor, structure.pipes);
                // Put at index 0 so pipes list above the child components; update filters it out
                // for that reason.
                children.add(0, pipesFolderNode);
            } else {
                pipesFolderNode = null;
            }

            return children;
        }

        return null;
    }
}
