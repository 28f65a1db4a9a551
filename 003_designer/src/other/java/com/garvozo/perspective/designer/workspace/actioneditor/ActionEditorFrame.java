/*
 * Provides a designer window for attaching lists of actions to events of one or more components. A
 * filterable tree on the left lists system, component and DOM events, and the right side shows an
 * ActionCollectionEditor for the selected event. Every edit goes into one MutableEventConfig,
 * which the tree renderer also queries to bold events that have actions and to star events changed
 * since the last apply. Frames are opened through FRAME_MANAGER with a key made of the editor and
 * the component paths. On apply, the built EventConfig is sent once per component path, the
 * altered marks are cleared and the affected nodes are repainted.
 */
package com.garvozo.perspective.designer.workspace.actioneditor;

import com.google.common.collect.Multimap;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.PlaceholderPanel;
import com.garvozo.ignition.client.util.gui.tree.TreeVisitor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.ComponentEventDescriptor;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.common.messages.EventConfigChange;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.perspective.designer.ui.AbstractEditorFrame;
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame;
import com.jidesoft.tree.FilterableTreeModel;
import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.TreeUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ActionEditorFrame extends AbstractComponentEditorFrame {

    private static final Dimension PREF_SIZE = new Dimension(1024, 768);
    /**
     * Order in which the groups of an existing config are searched when choosing the event to
     * preselect; the first group with a matching tree node wins.
     */
    private static final List<String> ALL_EVENT_TYPES = Arrays.asList("system", "component", "dom");

    /**
     * Builds the key from the editor and component list and asks FRAME_MANAGER to open it with the
     * given config; any exception is reported in an error dialog instead of propagating to the
     * caller.
     */
    public static void openFrame(
        DesignAdapter editor,
        List<String> components,
        @Nullable EventConfig config
    ) {
        try {
            FRAME_MANAGER.open(new ActionFrameKey(editor, components), config);
        } catch (Exception e) {
            ErrorUtil.showError("Unable to open the Action Editor", e);
        }
    }

    /**
     * Frames are keyed by ActionFrameKey, whose equals and hashCode compare both the editor and
     * the component list; newFrame is the factory called when a frame has to be built.
     */
    public static final FrameManager<ActionFrameKey, EventConfig, ActionEditorFrame> FRAME_MANAGER
        = new FrameManager<>() {
        @Override
        protected ActionEditorFrame newFrame(ActionFrameKey key, @Nullable EventConfig config) {
            return new ActionEditorFrame(key, config);
        }
    };

    /**
     * Display model produced by the quick filter; node-change notifications are sent here so the
     * tree repaints a node's font and label.
     */
    private FilterableTreeModel filterTreeModel;
    private JTree eventTree;

    private final HolderPanel<ActionCollectionEditor> holder;
    /**
     * Holds every event's action list for this frame; the selection listener, the renderer and
     * doApply all read or change this same instance.
     */
    private final MutableEventConfig configModel;

    private ActionEditorFrame(@NonNull ActionFrameKey frameKey, @Nullable EventConfig existingConfig) {
        super(frameKey.getEditor(), PREF_SIZE, frameKey.getComponents());

        setTitle(BundleUtil.i18n("perspective.Events.EditorTitle", getTargetComponentsDescription()));

        // Copies the incoming config into editable per-event models; a null config starts with no
        // groups at all.
        configModel = new MutableEventConfig(existingConfig);

        DesignerContext context = getAdapter().getContext();
        ComponentRegistry registry = PerspectiveDesignerInterface.get(context).getDesignerComponentRegistry();

        // Component events come from the registry descriptor of the selection's anchor type; with
        // no anchor type or no registered descriptor the list is empty, and the Component Events
        // branch is then left out of the tree.
        Collection<ComponentEventDescriptor> componentEvents =
            frameKey.getEditor().getSelection().getAnchorType()
                .flatMap(registry::find)
                .map(ComponentDescriptor::events)
                .orElse(Collections.emptyList());
        // Must run before initEvents, because that method attaches its listener to the eventTree
        // this call creates.
        JPanel eventPanel = createEventPickerPanel(componentEvents, frameKey.isView());

        holder = new ActionCollectionHolder();

        super.setContentSections(eventPanel, holder);

        initEvents();

        // Deferred so the tree is set up before it is expanded and a selection is made.
        EventQueue.invokeLater(() -> {
            TreeUtils.expandAll(eventTree);

            // once the tree is expanded, we can resize our panel so we can fit everything.
            Dimension prefSize = eventPanel.getPreferredSize();
            eventPanel.setMinimumSize(new Dimension(prefSize.width + 8, prefSize.height));

            // Preselects an event from the existing config: groups are tried in ALL_EVENT_TYPES
            // order, and within a group only the first key of its multimap is looked up. If that
            // node is not in the tree the next group is tried. Selecting the node fires the
            // listener from initEvents, so the editor for that event opens.
            if (existingConfig != null) {
                for (String category : ALL_EVENT_TYPES) {
                    Multimap<String, ActionConfig> actions = existingConfig.eventGroups.get(category);
                    if (actions != null) {
                        Optional<String> configuredEvent = actions.keySet().stream().findFirst();
                        if (configuredEvent.isPresent()) {
                            String event = configuredEvent.get();
                            // The lookup key is a Pair of group and event name, the same key
                            // updateTree uses.
                            Object nodeRaw = TreeUtils.findTreeNode(eventTree, Pair.of(category, event));
                            if (nodeRaw instanceof DefaultMutableTreeNode) {
                                TreePath path = new TreePath(((DefaultMutableTreeNode) nodeRaw).getPath());
                                eventTree.setSelectionPath(path);
                                return;
                            }
                        }
                    }
                }
            }

        });
    }

    private void initEvents() {
        // Each selection of an event leaf builds a new ActionCollectionEditor over that event's
        // model, which configModel creates on first use and keeps, so edits survive switching
        // between events. Selecting a category node or clearing the selection shows the
        // placeholder.
        eventTree.addTreeSelectionListener(e -> {
            TreePath selection = e.getNewLeadSelectionPath();
            // A null lead path means the selection was cleared.
            Object selectedNode = (selection != null) ? selection.getLastPathComponent() : null;
            if (selectedNode instanceof EventTreeNode eventNode) {
                String groupName = eventNode.getEventGroup();
                String eventName = eventNode.getEventDescriptor().getName();
                ActionCollectionEditor actionCollectionEditor =
                    new ActionCollectionEditor(this,
                        adapter,
                        eventNode.getEventGroup(),
                        eventNode.getEventDescriptor(),
                        configModel.getOrCreateModel(groupName, eventName));
                holder.setComponent(actionCollectionEditor);
            } else {
                holder.setComponent(null);
            }
        });
    }

    /**
     * Right-hand panel that shows the current editor or a placeholder. The listener is attached in
     * onComponentAdded and detached in onComponentRemoved, so only the displayed editor's list
     * model triggers repaints of its tree node as actions are added, removed, reordered or
     * changed.
     */
    private class ActionCollectionHolder extends HolderPanel<ActionCollectionEditor> {

        ActionCollectionHolder() {
            super(PlaceholderPanel.createFromKey("perspective.Events.NoEvent"));
        }

        private final ListDataListener listener = new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                updateTree();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                updateTree();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                updateTree();
            }
        };

        /**
         * Looks up the node for the displayed editor's group and event and tells the filtered
         * model it changed, so the renderer recomputes its bold font and asterisk; nothing happens
         * if no node is found.
         */
        private void updateTree() {
            String groupName = getComponent().getEventGroup();
            String eventName = getComponent().getEventName();
            TreeNode node = (TreeNode) TreeUtils.findTreeNode(eventTree, Pair.of(groupName, eventName));
            if (node != null) {
                filterTreeModel.nodeChanged(node);
            }
        }

        @Override
        protected void onComponentAdded(ActionCollectionEditor editor) {
            editor.getModel().addListDataListener(listener);
        }

        @Override
        protected void onComponentRemoved(ActionCollectionEditor editor) {
            editor.getModel().removeListDataListener(listener);
        }
    }

    private JPanel createEventPickerPanel(
        Collection<ComponentEventDescriptor> componentEvents,
        boolean isView
    ) {
        DefaultTreeModel model = new DefaultTreeModel(new ComponentEventsRootNode(componentEvents, isView));
        // Subclassed so that a non-blank filter string also expands the whole tree once the filter
        // has been applied, which makes matches inside collapsed categories visible.
        QuickTreeFilterField filter = new QuickTreeFilterField(model) {
            @Override
            public void applyFilter(String s) {
                super.applyFilter(s);
                // after getting our filtered model, expand everything so we can easily see the matching nodes.
                if (!StringUtils.isBlank(s)) {
                    EventQueue.invokeLater(() -> TreeUtils.expandAll(eventTree, true));
                }
            }
        };
        filterTreeModel = filter.getDisplayTreeModel();
        // The tree shows the filter's display model rather than the raw model, so typing in the
        // filter changes which nodes appear.
        eventTree = new JTree(filterTreeModel);

        // Root is hidden so the category nodes appear as the top level; single selection keeps
        // exactly one editor in the holder at a time.
        eventTree.setRootVisible(false);
        eventTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        eventTree.setCellRenderer(new EventRenderer());

        JPanel eventPanel = AbstractEditorFrame.createLeftPanel(
            BundleUtil.i18n("perspective.Events.EventTypesTitle"));
        eventPanel.add(filter, "wrap");
        eventPanel.add(new JScrollPane(eventTree), "push, grow");
        return eventPanel;
    }

    /**
     * Both fonts are read once from the look-and-feel defaults when the class loads.
     */
    private static final Font BOLD_FONT =
        UIManager.getDefaults().getFont("Label.font").deriveFont(Font.BOLD);
    private static final Font NORMAL_FONT =
        UIManager.getDefaults().getFont("Label.font");

    /**
     * Draws event leaves by name, in bold and the primary colour when the event has at least one
     * action, with the colour skipped while selected so the selection colours stay readable. A
     * trailing asterisk marks a list that differs from its last applied state. Category nodes keep
     * the default label in the normal font.
     */
    private class EventRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus
        ) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            Color color = getForeground();
            Font font = NORMAL_FONT;

            if (value instanceof EventTreeNode node) {
                if (configModel.isConfigured(node)) {
                    font = BOLD_FONT;
                    if (!sel) {
                        color = IgnitionLookAndFeel.Colors.Primary;
                    }
                }
                if (configModel.isAltered(node)) {
                    setText(node.getEventDescriptor().getName() + "*");
                } else {
                    setText(node.getEventDescriptor().getName());
                }
            }

            setForeground(color);
            setFont(font);

            return this;
        }
    }

    /**
     * Commits the open editor first so its pending edits reach the model. Later on the event queue
     * it collects the altered event nodes before clearing the altered flags, because after
     * clearAltered isAltered is false for all of them; the config is then sent once per component
     * path and the collected nodes are repainted to drop their asterisks.
     */
    @Override
    protected void doApply() {
        // if an editor is present, force it to try and commit its work.
        Optional.ofNullable(holder.getComponent()).ifPresent(ActionCollectionEditor::commit);

        EventQueue.invokeLater(() -> {
            List<TreeNode> nodesToReload = new ArrayList<>();

            TreeVisitor.depthFirstSearch((TreeNode) filterTreeModel.getRoot(), new TreeVisitor() {
                @Override
                public boolean visit(TreeNode node) {
                    if (node instanceof EventTreeNode && configModel.isAltered((EventTreeNode) node)) {
                        nodesToReload.add(node);
                    }
                    return false;
                }
            });

            // Groups and events with no actions are left out of this config, as
            // MutableEventConfig.getEventConfig skips them.
            EventConfig config = configModel.getEventConfig();
            for (String componentPath : componentPaths) {
                adapter.alterEventConfig(new EventConfigChange(componentPath, config));
            }

            configModel.clearAltered();

            nodesToReload.forEach(filterTreeModel::nodeChanged);
        });
    }

    @Override
    protected void onWindowClosed() { }

    public JTree getEventTree() {
        return eventTree;
    }

    public @Nullable ActionCollectionEditor getActionCollectionHolder() {
        return holder.getComponent();
    }

    /**
     * Identifies a frame by its editor and component paths; list equality compares elements in
     * order, so the same paths in another order make a different key.
     */
    public static class ActionFrameKey implements FrameKey {

        private final DesignAdapter editor;
        private final List<String> components;

        public ActionFrameKey(DesignAdapter editor, List<String> components) {
            this.editor = editor;
            this.components = components;
        }

        @Override
        public DesignAdapter getEditor() {
            return editor;
        }

        @Override
        public List<String> getComponents() {
            return components;
        }

        /**
         * True only when the key holds exactly one path and that path is the empty string; such a
         * frame omits the DOM event categories.
         */
        public boolean isView() {
            return components.size() == 1 && "".equals(components.get(0));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ActionFrameKey that = (ActionFrameKey) o;
            return Objects.equals(editor, that.editor) &&
                   Objects.equals(components, that.components);
        }

        @Override
        public int hashCode() {
            return Objects.hash(editor, components);
        }
    }
}
