/*
 * Shows a popup with a filterable tree of the project's views and passes the chosen view's path to
 * onViewChosen. The tree contents are rebuilt each time the popup is about to become visible, so
 * they follow the current project. A view is chosen with the OK button, enabled only while a view
 * node leads the selection, or by double-clicking a leaf view node; the popup then hides.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.perspective.designer.ui.trees.ViewFolderTreeNode;
import com.garvozo.perspective.designer.ui.trees.ViewTreeNode;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.TreeUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class BrowseViewsPopup extends JPanel {

    private final ViewWorkspace workspace;

    private final JidePopup popup;

    private final JTree tree;

    private final Consumer<String> onViewChosen;

    public BrowseViewsPopup(ViewWorkspace workspace, Consumer<String> onViewChosen) {
        super(new MigLayout());

        this.workspace = workspace;
        this.onViewChosen = onViewChosen;

        setPreferredSize(new Dimension(250, 400));

        tree = new JTree();

        Listen.toDoubleClick(tree, this::onTreeDoubleClick);

        popup = newPopup();
        popup.setContentPane(this);
        popup.setDefaultFocusComponent(tree);

        // Builds the tree contents lazily, on each showing rather than once in the constructor.
        Listen.toPopupMenu(popup).onWillBecomeVisible(this::initializeTree);
    }

    /**
     * Called from the constructor, so an override runs before any subclass field initializers.
     */
    protected JidePopup newPopup() {
        return new JidePopup();
    }

    /**
     * Acts as a toggle: a call while the popup is visible hides it instead of showing it again.
     */
    public void showPopup(Component owner) {
        popup.setOwner(owner);
        if (popup.isPopupVisible()) {
            popup.hidePopup();
        } else {
            popup.showPopup();
        }
    }

    protected void initializeTree() {
        // Clears the components from the previous showing before adding fresh ones.
        removeAll();

        DefaultTreeModel model = new DefaultTreeModel(new ViewFolderTreeNode(workspace.getContext().getProject()));
        QuickTreeFilterField f = new QuickTreeFilterField(model) {
            @Override
            public void applyFilter(String s) {
                super.applyFilter(s);

                if (!StringUtils.isBlank(s)) {
                    // Expansion is queued until after the filter has rebuilt the display model, so
                    // it applies to the filtered tree. A blank filter leaves the expansion state
                    // alone.
                    EventQueue.invokeLater(() -> TreeUtils.expandAll(tree, true));
                }
            }
        };

        // The tree shows the filter's display model, not the raw model, so typing narrows the
        // tree.
        tree.setModel(f.getDisplayTreeModel());
        tree.setRootVisible(false);
        tree.setCellRenderer(ViewFolderTreeNode.RENDERER);
        tree.addTreeSelectionListener(e -> {
            TreePath path = e.getNewLeadSelectionPath();

            // Folder nodes, or an empty selection, keep OK disabled.
            okAction.setEnabled(path != null && path.getLastPathComponent() instanceof ViewTreeNode);
        });

        add(f, "pushx, growx, wrap");
        add(new JScrollPane(tree), "push, grow, wrap");

        add(new JButton(okAction), "ax 50%");

        // Needed because components were replaced after the panel may already have been laid out.
        revalidate();
        repaint();
    }

    /**
     * Field initializers run before the constructor body, so the action exists by the time
     * initializeTree uses it. It starts disabled.
     */
    private final Action okAction = new BaseAction("Actions.OK") {
        {
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Hides the popup whether or not a view was actually passed to the callback.
            maybeSelectPath(tree.getSelectionPath());
            popup.hidePopup();
        }
    };

    private void onTreeDoubleClick() {
        TreePath selectionPath = tree.getSelectionPath();
        // Requires a leaf, and maybeSelectPath further requires a view node. The popup hides only
        // when a path was delivered.
        if (selectionPath != null && ((TreeNode)selectionPath.getLastPathComponent()).isLeaf()) {
            if (maybeSelectPath(selectionPath)) {
                popup.hidePopup();
            }
        }
    }

    /**
     * Returns true only when the path ends in a view node, after passing that node's view path to
     * the callback.
     */
    private boolean maybeSelectPath(@Nullable TreePath selectedTreePath) {
        if (selectedTreePath != null) {
            Object node = selectedTreePath.getLastPathComponent();
            if (node instanceof ViewTreeNode ptn) {
                onViewChosen.accept(ptn.getViewPath());
                return true;
            }
        }

        return false;
    }
}
