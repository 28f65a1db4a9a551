/*
 * Hosts a two-pane editor for the actions bound to events of one or more components. A filterable
 * tree of event groups sits on the left, and the right side shows an ActionCollectionEditor for
 * whichever event is selected. All edits go into one MutableEventConfig. It supplies each selected
 * event's ActionListModel and decides how each event node renders: bold when it has actions, an
 * asterisk when it has changed since the last apply. On apply it yields one EventConfig, which is
 * sent to every target component path; the constructor must build the tree before wiring its
 * selection listener.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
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

public class ActionEditorFrame extends AbstractComponentEditorFrame {

    private static final Dimension PREF_SIZE = new Dimension(1024, 768);
    
    /**
     * Group keys tried, in this order, when choosing which configured event to select on open;
     * they match the group names that ComponentEventsRootNode and DomEventCategoryNode give to
     * event nodes.
     */
    private static final List<String> ALL_EVENT_TYPES = Arrays.asList("system", "component", "dom");
    
    
    /**
     * Any exception raised while building or opening the frame is shown in an error dialog instead
     * of reaching the caller.
     */
    public static void openFrame(DesignAdapter editor, List<String> components, @Nullable EventConfig config) {
        try {
            FRAME_MANAGER.open(new ActionFrameKey(editor, components), config);
        } catch (Exception e) {
            ErrorUtil.showError("Unable to open the Action Editor", e);
        }
    }
    
    
    public static final FrameManager<ActionFrameKey, EventConfig, ActionEditorFrame> FRAME_MANAGER = new FrameManager<>() {
        @Override
        protected ActionEditorFrame newFrame(ActionFrameKey key, @Nullable EventConfig config) {
            return new ActionEditorFrame(key, config);
        }
    };

    
    /**
     * Display model produced by the filter field; node lookups and nodeChanged calls go through it
     * so repaints reach the rows actually shown.
     */
    private FilterableTreeModel filterTreeModel;
    private JTree eventTree;
    private final HolderPanel<ActionCollectionEditor> holder;
    /**
     * Working copy of every event's actions; it outlives editor switches, so unapplied edits to
     * one event survive selecting another.
     */
    private final MutableEventConfig configModel;
    
    
    private ActionEditorFrame(@Nonnull ActionFrameKey key, @Nullable EventConfig existingConfig) {
        super(key.getEditor(), PREF_SIZE, key.getComponents());
        setTitle(BundleUtil.i18n("perspective.Events.EditorTitle", getTargetComponentsDescription()));
        
        configModel = new MutableEventConfig(existingConfig);
        
        DesignerContext designerContext = getAdapter().getContext();
        ComponentRegistry registry = PerspectiveDesignerInterface.get(designerContext).getDesignerComponentRegistry();
        
        // Component events come from the registry descriptor of the selection's anchor type; with
        // no anchor type or no matching descriptor the list is empty and the tree gets no
        // Component Events group.
        Collection<ComponentEventDescriptor> componentEvents = key.getEditor()
            .getSelection()
            .getAnchorType()
            .flatMap(registry::find)
            .map(ComponentDescriptor::events)
            .orElse(Collections.emptyList());
        
        // Must run before initEvents, which adds its listener to the eventTree this call creates.
        JPanel eventPanel = createEventPickerPanel(componentEvents, key.isView());
    
        
        holder = new ActionCollectionHolder();
        
        super.setContentSections(eventPanel, holder);
        initEvents();
        
        // Deferred to the event queue so the tree is expanded and laid out before sizing and the
        // initial selection.
        EventQueue.invokeLater(() -> {
            TreeUtils.expandAll(eventTree);
    
            Dimension prefSize = eventPanel.getPreferredSize();
            eventPanel.setMinimumSize(new Dimension(prefSize.width + 8, prefSize.height)); // FIXME hack
    
            // once the tree is expanded and the panel has room, select the first configured event
            
            // the selection largely just triggers the rest of the open sequence, so just do it last.
            if (existingConfig != null) {
                // Categories are tried in system, component, dom order, and only the first event
                // key of each is considered; e.g. with no system actions but a configured
                // component event, that component event is selected. If its node is absent, as for
                // a dom event when DOM groups are left out, the loop moves on to the next
                // category.
                for (String category : ALL_EVENT_TYPES) {
                    Multimap<String, ActionConfig> actions = existingConfig.eventGroups.get(category);
                    if (actions != null) {
                        Optional<String> configuredEvent = actions.keySet().stream().findFirst();
                        if (configuredEvent.isPresent()) {
                            // should set an event node selection
                            String event = configuredEvent.get();
    
                            // Matches the Pair of group and event name that EventTreeNodeImpl
                            // stores as its user object.
                            Object nodeRaw = TreeUtils.findTreeNode(eventTree, Pair.of(category, event));
                            if (nodeRaw instanceof DefaultMutableTreeNode) {
                                TreePath path = new TreePath(((DefaultMutableTreeNode) nodeRaw).getPath());
                                eventTree.setSelectionPath(path);
                                // Ends the lambda after the first selection; the selection
                                // listener then loads that event's editor.
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    private void initEvents() {
        // on selection, update the content holder
        eventTree.addTreeSelectionListener(e -> {
            // The lead path is null when the selection is cleared, which leads to the placeholder
            // branch.
            TreePath selection = e.getNewLeadSelectionPath();
            Object selectedNode = selection != null ? selection.getLastPathComponent() : null;

            // Group headings are not EventTreeNodes, so selecting one also shows the placeholder.
            if (selectedNode instanceof EventTreeNode) {
                EventTreeNode eventNode = (EventTreeNode) selectedNode;

                String groupName = eventNode.getEventGroup();
                String eventName = eventNode.getEventDescriptor().getName();

                // getOrCreateModel hands back the same ActionListModel for a given group and
                // event, so reselecting an event resumes its edits; merely selecting an
                // unconfigured event creates an empty model, which getEventConfig later drops.
                ActionCollectionEditor actionCollectionEditor = new ActionCollectionEditor(
                    this,
                    adapter,
                    eventNode.getEventGroup(),
                    eventNode.getEventDescriptor(),
                    configModel.getOrCreateModel(groupName, eventName)
                );
                holder.setComponent(actionCollectionEditor);
            } else {
                holder.setComponent(null);
            }
        });
    }
    
    /**
     * Keeps the held editor's tree node in step with its list model: the listener is added when an
     * editor is placed and removed when it is taken away, so only the current event's changes
     * trigger a repaint.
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
         * Re-renders only that event's node so its bold font and asterisk follow the list; when no
         * node is found, nothing is repainted.
         */
        private void updateTree() {
            String groupName = getComponent().getEventGroup();
            String eventName = getComponent().getEventName();
            
            TreeNode node = (TreeNode) TreeUtils.findTreeNode(
                eventTree,
                Pair.of(groupName, eventName)
            );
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

    private JPanel createEventPickerPanel(Collection<ComponentEventDescriptor> componentEvents, boolean isView) {
        DefaultTreeModel model = new DefaultTreeModel(new ComponentEventsRootNode(componentEvents, isView));
        // Filter field over the full model; non-blank filter text expands every node afterwards so
        // matches inside collapsed groups show, queued to run after the call to super.applyFilter.
        QuickTreeFilterField filter = new QuickTreeFilterField(model) {
            @Override
            public void applyFilter(String s) {
                super.applyFilter(s);
                if (!StringUtils.isBlank(s)) {
                    EventQueue.invokeLater(() -> TreeUtils.expandAll(eventTree, true));
                }
            }
        };
        filterTreeModel = filter.getDisplayTreeModel();

        eventTree = new JTree(filterTreeModel);
        // With the root hidden, the group headings appear as top-level rows.
        eventTree.setRootVisible(false);
        eventTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        eventTree.setCellRenderer(new EventRenderer());
        
        JPanel eventPanel = AbstractEditorFrame.createLeftPanel(BundleUtil.i18n("perspective.Events.EventTypesTitle"));
        eventPanel.add(filter, "wrap");
        eventPanel.add(new JScrollPane(eventTree), "push, grow");
    
        return eventPanel;
    }

    /**
     * Both fonts are taken once, at class load, from the look and feel's label font.
     */
    private final static Font BOLD_FONT = UIManager.getDefaults().getFont("Label.font").deriveFont(Font.BOLD);
    private final static Font NORMAL_FONT = UIManager.getDefaults().getFont("Label.font");
    
    /**
     * Labels event nodes by event name instead of the default text of their Pair user object; font
     * and colour are reset on every call because one renderer component is reused for all rows.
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
            
            if (value instanceof EventTreeNode) {
                EventTreeNode node = (EventTreeNode) value;
                
                if (configModel.isConfigured(node)) {
                    font = BOLD_FONT;
                    // Selected rows keep the foreground the superclass set for selection.
                    if (!sel) {
                        color = IgnitionLookAndFeel.Colors.Primary;
                    }
                }
    
                // An asterisk marks an event whose actions differ from the last applied state,
                // e.g. onStartup*.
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
    
    @Override
    protected void doApply() {
        // Commits the open editor first so its pending edits reach the list model before the
        // config is read.
        Optional.ofNullable(holder.getComponent()).ifPresent(ActionCollectionEditor::commit);
        EventQueue.invokeLater(() -> {
            // Must be filled before clearAltered, after which isAltered is false for every node.
            List<TreeNode> nodesToReload = new ArrayList<>();
            // before we change our config, find the nodes to re-render in the tree, they'll either be UN-altered now
            // or no longer exist.
            // if this crashes, we'll give up on the rest of this method.
            TreeVisitor.depthFirstSearch((TreeNode) filterTreeModel.getRoot(), new TreeVisitor() {
                @Override
                public boolean visit(TreeNode node) {
                    if (node instanceof EventTreeNode && configModel.isAltered(((EventTreeNode) node))) {
                        nodesToReload.add(node);
                    }
                    return false;
                }
            });
    
            // Holds only events that have at least one action.
            EventConfig config = configModel.getEventConfig();
    
            // The same config is sent for each target path, so a multi-component frame writes
            // identical event settings to all of them.
            for (String componentPath : componentPaths) {
                adapter.alterEventConfig(new EventConfigChange(componentPath, config));
            }

            // Makes the applied lists the new baseline, then repaints the collected nodes so their
            // asterisks go away.
            configModel.clearAltered();
            nodesToReload.forEach(filterTreeModel::nodeChanged);
        });
    }
    
    @Override
    protected void onWindowClosed() {
    }
    
    public JTree getEventTree() {
        return eventTree;
    }

    /**
     * Null while no event is selected and the placeholder is showing.
     */
    public @Nullable ActionCollectionEditor getActionCollectionHolder() {
        return holder.getComponent();
    }

    /**
     * Identifies a frame by its design adapter and target component paths; equals and hashCode use
     * both, and list equality is order-sensitive, so the same paths in another order make a
     * different key.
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
         * True only when the list holds exactly one entry and it equals the empty string; such
         * frames are built without DOM event groups.
         */
        public boolean isView() {
            return components.size() == 1 && "".equals(components.get(0));
        }
    
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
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
