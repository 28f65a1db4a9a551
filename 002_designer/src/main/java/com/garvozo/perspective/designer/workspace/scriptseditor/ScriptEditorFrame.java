/*
 * Provides a designer window for editing the scripts of one or more components at once: a tree of
 * script nodes on the left and an editor panel for the selected node on the right. Selecting a
 * node asks it for an editor panel, and the panel being removed commits its edits. Apply commits
 * the visible panel and builds one ScriptConfig from the root node. It sends that config to every
 * component path, then clears the changed flag on the custom method nodes.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.google.common.base.Suppliers;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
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

public class ScriptEditorFrame extends AbstractComponentEditorFrame {
    private static final Dimension PREF_SIZE = new Dimension(1024, 768);

    /**
     * newFrame is the only place a ScriptEditorFrame is built, since the constructor is private,
     * so every frame comes through this manager.
     */
    public static final FrameManager<ScriptFrameKey, ScriptConfig, ScriptEditorFrame> FRAME_MANAGER =
        new FrameManager<ScriptFrameKey, ScriptConfig, ScriptEditorFrame>() {
            @Override
            protected ScriptEditorFrame newFrame(ScriptFrameKey key,
                @Nullable ScriptConfig config) {

                return new ScriptEditorFrame(key, config);
            }
        };

    private final ComponentScriptsRootNode rootNode;
    private final DefaultTreeModel treeModel;
    private final JTree tree;
    private final HolderPanel<CommitablePanel> holder;

    /**
     * Any exception from opening is caught and shown to the user in an error dialog rather than
     * thrown to the caller.
     */
    public static void openFrame(
        DesignAdapter editor,
        List<String> componentPaths,
        @Nullable ScriptConfig config
    ) {
        try {
            FRAME_MANAGER.open(new ScriptFrameKey(editor, componentPaths), config);
        } catch (Exception e) {
            ErrorUtil.showError("Unable to open the Action Editor", e);
        }
    }

    private ScriptEditorFrame(@Nonnull ScriptFrameKey key, @Nullable ScriptConfig existingConfig) {
        super(key.getEditor(), PREF_SIZE, key.getComponents());

        setTitle(BundleUtil.i18n("perspective.Scripts.EditorTitle", getTargetComponentsDescription()));

        // The model starts with no root because the root node needs a context built around this
        // tree and model. The root is installed as soon as it exists.
        treeModel = new DefaultTreeModel(null);
        tree = new JTree(treeModel);

        ComponentScriptingEditContext helper = new ComponentScriptingEditContext(this, tree, treeModel);

        rootNode = new ComponentScriptsRootNode(helper, existingConfig);
        treeModel.setRoot(rootNode);

        // Hiding the root makes its children the top level entries. Single selection means at most
        // one node drives the right-hand panel.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(false);
        tree.setCellRenderer(new TreeRenderer());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        JPanel leftPanel = createLeftPanel(BundleUtil.i18n("perspective.Scripts.TreeTitle"));
        leftPanel.add(new JScrollPane(tree), "push, grow, wmin 200");

        // When a panel is removed from the holder it commits its edits, so moving to another node
        // keeps what was typed in the previous one.
        holder = new HolderPanel<CommitablePanel>(PlaceholderPanel.createFromKey("perspective.Scripts.Empty")) {
            @Override
            protected void onComponentRemoved(CommitablePanel oldComponent) {
                oldComponent.commit();
            }
        };

        setContentSections(leftPanel, holder);

        Listen.toDoubleClick(tree, e -> getNodeAt(e).ifPresent(ScriptTreeNode::onDoubleClick));

        // The popup appears only when the clicked node offers at least one action. Clicks on empty
        // space or on non-script nodes show nothing.
        Listen.toPopupTrigger(tree, e -> getNodeAt(e).ifPresent(node -> {
            List<Action> actions = node.getPopupActions();
            if (!actions.isEmpty()) {
                JPopupMenu menu = new JPopupMenu();
                actions.forEach(menu::add);
                menu.show(tree, e.getX(), e.getY());
            }
        }));

        // Expand all nodes on the next pass of the event queue
        EventQueue.invokeLater(() -> TreeUtils.expandAll(tree));

        // A cleared selection, a non-script node or a node without an editor all hand null to the
        // holder.
        tree.addTreeSelectionListener(e -> {
            Optional<ScriptTreeNode> maybeNode = fromPath(e.getNewLeadSelectionPath());
            holder.setComponent(maybeNode.flatMap(ScriptTreeNode::createEditor).orElse(null));
        });
    }

    private Optional<ScriptTreeNode> getNodeAt(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path != null && path.getLastPathComponent() instanceof ScriptTreeNode) {
            return Optional.of((ScriptTreeNode) path.getLastPathComponent());
        }
        return Optional.empty();
    }

    private Optional<ScriptTreeNode> getSelectedNode() {
        return fromPath(tree.getLeadSelectionPath());
    }

    private Optional<ScriptTreeNode> fromPath(TreePath path) {
        if (path != null && path.getLastPathComponent() instanceof ScriptTreeNode) {
            return Optional.of((ScriptTreeNode) path.getLastPathComponent());
        }
        return Optional.empty();
    }

    @Override
    protected void doApply() {
        // Commits the panel still on screen first, because its edits reach the nodes only on
        // commit and createConfig would otherwise miss them.
        CommitablePanel editor = holder.getComponent();
        if (editor != null) {
            editor.commit();
        }

        ScriptConfig newConfig = rootNode.createConfig();

        // The same config object goes to every listed component, so applying from a
        // multi-component frame gives them identical scripts.
        for (String componentPath : componentPaths) {
            adapter.alterScriptConfig(new ScriptConfigChange(componentPath, newConfig));
        }

        // Marks each custom method node reached by the walk as clean after the change is sent, so
        // the renderer stops adding the asterisk.
        TreeVisitor.depthFirstSearch(((TreeNode) treeModel.getRoot()), new TreeVisitor() {
            @Override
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

    }

    /**
     * Identifies a frame by its editor and its list of component paths. equals and hashCode use
     * both, and list equality depends on order, so the same paths in a different order make a
     * different key.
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
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ScriptFrameKey that = (ScriptFrameKey) o;
            return Objects.equals(editor, that.editor) &&
                Objects.equals(components, that.components);
        }

        @Override
        public int hashCode() {
            return Objects.hash(editor, components);
        }
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * Pair user objects show their right value as text, meta nodes use italics, nodes with an icon
     * show it, and changed nodes get a trailing asterisk.
     */
    private class TreeRenderer extends DefaultTreeCellRenderer {
        /**
         * Each font is computed once on first use and reused for every row. The italic font
         * derives from the renderer's own font at that moment.
         */
        Supplier<Font> normalFont = Suppliers.memoize(tree::getFont);
        Supplier<Font> italicFont = Suppliers.memoize(() -> getFont().deriveFont(Font.ITALIC));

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

            // Starts from the normal font on every call, since the renderer component is reused
            // between rows and would otherwise keep italics from a previous meta row.
            Font font = normalFont.get();
            if (value instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                if (node.getUserObject() instanceof Pair) {
                    Pair p = (Pair) node.getUserObject();
                    this.setText(p.getRight().toString());
                }
            }

            if (value instanceof ScriptTreeNode) {
                ScriptTreeNode node = (ScriptTreeNode) value;
                if (node.isMeta()) {
                    font = italicFont.get();
                }

                node.getIcon().ifPresent(this::setIcon);

                if (node.isChanged()) {
                    this.setText(this.getText() + "*");
                }
            }

            setFont(font);
            return this;
        }
    }
}
