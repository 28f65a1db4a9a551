/*
 * Builds a window for editing the scripts of one or more selected components, with a tree of
 * script nodes on the left and, on the right, an editor panel supplied by whichever node is
 * selected. Frames are requested through FRAME_MANAGER with a key made of the design adapter and
 * the component path list, and newFrame is how that manager builds a frame. Changing the selection
 * swaps the right-hand panel, and the holder commits the outgoing panel as it is removed. On
 * apply, the visible panel is committed, the root node builds one ScriptConfig that is sent to
 * every component path, and custom method nodes then have their changed flag cleared.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.PlaceholderPanel;
import com.garvozo.ignition.client.util.gui.tree.TreeVisitor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.perspective.common.config.ScriptConfig;
import com.garvozo.perspective.common.messages.ScriptConfigChange;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame;
import com.jidesoft.tree.TreeUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ScriptEditorFrame extends AbstractComponentEditorFrame {

    private static final Dimension PREF_SIZE = new Dimension(1024, 768);

    /**
     * Factory hook for the manager: newFrame is the only place a ScriptEditorFrame is constructed,
     * since the constructor is private.
     */
    public static final FrameManager<ScriptFrameKey, ScriptConfig, ScriptEditorFrame> FRAME_MANAGER
        = new FrameManager<>() {
        @Override
        protected ScriptEditorFrame newFrame(ScriptFrameKey key, @Nullable ScriptConfig config) {
            return new ScriptEditorFrame(key, config);
        }
    };

    /**
     * Any exception from opening is caught here and shown in an error dialog, so callers never see
     * it.
     */
    public static void openFrame(DesignAdapter editor, List<String> components, @Nullable ScriptConfig config) {
        try {
            FRAME_MANAGER.open(new ScriptFrameKey(editor, components), config);
        }
        catch (Exception e) {
            ErrorUtil.showError("Unable to open the Action Editor", e);
        }
    }

    private final ComponentScriptsRootNode rootNode;
    private final DefaultTreeModel treeModel;
    private final JTree tree;
    private final HolderPanel<CommitablePanel> holder;


    private ScriptEditorFrame(@NonNull ScriptFrameKey key, @Nullable ScriptConfig existingConfig) {
        super(key.getEditor(), PREF_SIZE, key.getComponents());

        setTitle(BundleUtil.i18n("perspective.Scripts.EditorTitle", getTargetComponentsDescription()));

        // The model starts with a null root because the edit context below needs the tree and
        // model first, and the root node needs that context; the root is set only once all three
        // exist.
        treeModel = new DefaultTreeModel(null);
        tree = new JTree(treeModel);

        ComponentScriptingEditContext helper = new ComponentScriptingEditContext(this, tree, treeModel);

        rootNode = new ComponentScriptsRootNode(helper, existingConfig);
        treeModel.setRoot(rootNode);

        // With the root hidden and no root handles, the root's children appear as the top-level
        // rows.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(false);
        tree.setCellRenderer(new TreeRenderer());
        // Single selection means the lead selection path is the only selected row, which is what
        // the selection listener and getSelectedNode read.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        JPanel leftPanel = createLeftPanel(BundleUtil.i18n("perspective.Scripts.TreeTitle"));
        leftPanel.add(new JScrollPane(tree), "push, grow, wmin 200");

        // Committing in onComponentRemoved means that switching to another node keeps the edits
        // made in the previous panel instead of dropping them.
        holder = new HolderPanel<>(PlaceholderPanel.createFromKey("perspective.Scripts.Empty")) {
            @Override
            protected void onComponentRemoved(CommitablePanel oldComponent) {
                oldComponent.commit();
            }
        };
        setContentSections(leftPanel, holder);

        Listen.toDoubleClick(tree, (e) ->
            getNodeAt(e).ifPresent(ScriptTreeNode::onDoubleClick));

        // A menu is shown only when the clicked node offers at least one action; a node that
        // returns an empty list shows nothing.
        Listen.toPopupTrigger(tree, (e) ->
            getNodeAt(e).ifPresent(node -> {
                List<Action> actions = node.getPopupActions();
                if (!actions.isEmpty()) {
                    JPopupMenu menu = new JPopupMenu();
                    actions.forEach(menu::add);
                    menu.show(tree, e.getX(), e.getY());
                }
            }));

        // Expansion is queued on the event thread so that it runs after the constructor has
        // finished building the tree.
        EventQueue.invokeLater(() -> TreeUtils.expandAll(tree));

        // If the new lead path is not a script node, or that node returns no editor, null is
        // passed to the holder.
        tree.addTreeSelectionListener(e -> {
            Optional<ScriptTreeNode> maybeNode = fromPath(e.getNewLeadSelectionPath());

            holder.setComponent(
                maybeNode
                    .flatMap(ScriptTreeNode::createEditor)
                    .orElse(null)
            );

        });
    }

    /**
     * Returns empty when the click lands on blank space or on a row whose node is not a
     * ScriptTreeNode.
     */
    private Optional<ScriptTreeNode> getNodeAt(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path != null && path.getLastPathComponent() instanceof ScriptTreeNode) {
            return Optional.of(((ScriptTreeNode) path.getLastPathComponent()));
        } else {
            return Optional.empty();
        }
    }

    private Optional<ScriptTreeNode> getSelectedNode() {
        return fromPath(tree.getLeadSelectionPath());
    }

    private Optional<ScriptTreeNode> fromPath(TreePath path) {
        if (path != null && path.getLastPathComponent() instanceof ScriptTreeNode) {
            return Optional.of(((ScriptTreeNode) path.getLastPathComponent()));
        }
        return Optional.empty();
    }

    @Override
    protected void doApply() {
        // The open panel is committed before createConfig so that its pending edits reach the
        // nodes that createConfig reads.
        CommitablePanel editor = holder.getComponent();
        if (editor != null) {
            editor.commit();
        }

        ScriptConfig newConfig = rootNode.createConfig();

        // Every selected component receives the same config: for three selected paths, three
        // ScriptConfigChange messages sharing newConfig are sent.
        for (String componentPath : componentPaths) {
            adapter.alterScriptConfig(new ScriptConfigChange(componentPath, newConfig));
        }

        // After the change is sent, the visitor clears the changed flag on each CustomMethodNode
        // it visits, so the renderer stops adding the asterisk.
        TreeVisitor.depthFirstSearch((TreeNode) treeModel.getRoot(), new TreeVisitor() {
            public boolean visit(TreeNode node) {
                if (node instanceof CustomMethodNode) {
                    ((CustomMethodNode) node).getMutableConfig().setChanged(false);
                }
                return false;
            }
        });

    }

    @Override
    protected void onWindowClosed() {
        // no-op
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * One renderer component paints every row, so the text, icon and font must be set again on
     * each call.
     */
    private class TreeRenderer extends DefaultTreeCellRenderer {

        /**
         * Both fonts are computed on the first render and then cached; the italic font is derived
         * from the renderer's own font at that moment.
         */
        Supplier<Font> normalFont = Suppliers.memoize(tree::getFont);
        Supplier<Font> italicFont = Suppliers.memoize(() -> getFont().deriveFont(Font.ITALIC));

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

            Font font = normalFont.get();

            if (value instanceof DefaultMutableTreeNode) {

                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

                // Nodes whose user object is a Pair are shown by the right element's text instead
                // of the default string.
                if (node.getUserObject() instanceof Pair) {

                    Pair pair = (Pair) node.getUserObject();
                    setText(pair.getRight().toString());
                }
            }

            if (value instanceof ScriptTreeNode scriptNode) {
                if (scriptNode.isMeta()) {
                    font = italicFont.get();
                }
                // For an InteractiveIcon, the selected variant takes precedence over the focused
                // variant; other icons are used unchanged.
                scriptNode.getIcon().ifPresent(icon -> {
                    if (icon instanceof InteractiveIcon) {
                        if (sel) {
                            setIcon(((InteractiveIcon) icon).getSelected());
                        }
                        else if (hasFocus) {
                            setIcon(((InteractiveIcon) icon).getFocused());
                        }
                        else {
                            setIcon(icon);
                        }
                    }
                    else {
                        setIcon(icon);
                    }
                });


                // The asterisk is added after the text has been set, marking a node with unapplied
                // changes.
                if (scriptNode.isChanged()) {
                    setText(getText() + "*");
                }
            }

            setFont(font);

            return this;
        }
    }

    /**
     * Frame identity key: two keys are equal when their adapters are equal and their component
     * lists are equal. Because List equality depends on order, ["a","b"] and ["b","a"] are
     * different keys.
     */
    public static class ScriptFrameKey implements FrameKey {

        private final DesignAdapter editor;
        private final List<String> components;

        public ScriptFrameKey(DesignAdapter editor, List<String> components) {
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

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ScriptFrameKey that = (ScriptFrameKey) o;
            return Objects.equals(editor, that.editor) &&
                Objects.equals(components, that.components);
        }

        @Override
        public int hashCode() {
            return Objects.hash(editor, components);
        }
    }

}
