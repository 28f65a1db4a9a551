/*
 * Shows a popup with a filterable tree of the project's views and passes the chosen view's path to
 * a consumer supplied by the caller. The popup and the tree are created once in the constructor.
 * The tree model, filter field, scroll pane and OK button are rebuilt each time the popup is about
 * to show, so the tree matches the project's current views. A view is picked either by
 * double-clicking a leaf or by selecting a view node and pressing OK. Both routes go through
 * maybeSelectPath, which passes on only ViewTreeNode selections, and then the popup hides.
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

import javax.annotation.Nullable;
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

/**
 * A popup panel for browsing the view tree. Used when docking a view.
 */
public class BrowseViewsPopup extends JPanel {

    private final ViewWorkspace workspace;
    private final JidePopup popup;
    private final JTree tree;
    /**
     * Receives the view path of the chosen node, once for each successful OK press or leaf double
     * click.
     */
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
        Listen.toPopupMenu(popup)
            .onWillBecomeVisible(this::initializeTree);
    }

    /**
     * Factory hook that lets subclasses supply their own JidePopup; the constructor calls it
     * before setting the content pane and focus component.
     */
    protected JidePopup newPopup() {
        return new JidePopup();
    }

    /**
     * Works as a toggle: calling it while the popup is showing hides it. The owner is reset on
     * every call, so the popup anchors to whichever component opened it most recently.
     */
    public void showPopup(Component owner) {
        popup.setOwner(owner);
        if (popup.isPopupVisible())
            popup.hidePopup();
        else
            popup.showPopup();
    }

    protected void initializeTree() {
        // Clears the previous filter field, scroll pane and button so that repeated opens do not
        // stack duplicate components.
        removeAll();

        // the filter field is overridden so that matching nodes get expanded
        DefaultTreeModel model = new DefaultTreeModel(new ViewFolderTreeNode(workspace.getContext().getProject()));
        QuickTreeFilterField filter = new QuickTreeFilterField(model) {
            @Override
            public void applyFilter(String text) {
                super.applyFilter(text);
                if (!StringUtils.isBlank(text)) {
                    // Expansion is posted to the event queue so it runs after the filtered model
                    // is in place; a blank filter leaves the tree's expansion unchanged.
                    EventQueue.invokeLater(() -> TreeUtils.expandAll(tree, true));
                }
            }
        };
        // The tree shows the filter's display model rather than the raw model, so text typed in
        // the filter narrows what the tree shows.
        tree.setModel(filter.getDisplayTreeModel());
        tree.setRootVisible(false);
        tree.setCellRenderer(ViewFolderTreeNode.RENDERER);
        tree.addTreeSelectionListener(e -> {
            TreePath path = e.getNewLeadSelectionPath();
            // OK is enabled only when the lead selection is a view node; a folder or an empty
            // selection disables it.
            okAction.setEnabled(path != null && path.getLastPathComponent() instanceof ViewTreeNode);
        });

        add(filter, "pushx, growx, wrap");
        add(new JScrollPane(tree), "push, grow, wrap");
        add(new JButton(okAction), "ax 50%");

        revalidate();
        repaint();
    }

    /**
     * Starts disabled until a view node is selected; it hides the popup even when the selection is
     * not a view, in which case nothing is passed on.
     */
    private final Action okAction = new BaseAction("Actions.OK") {
        { setEnabled(false); }
        @Override public void actionPerformed(ActionEvent e) {
            maybeSelectPath(tree.getSelectionPath());
            popup.hidePopup();
        }
    };

    private void onTreeDoubleClick() {
        TreePath selectionPath = tree.getSelectionPath();
        // Only leaves are handled, so double-clicking a folder keeps the tree's usual expand and
        // collapse and leaves the popup open; a leaf that is not a view node also leaves it open
        // because maybeSelectPath returns false.
        if (selectionPath != null && ((TreeNode) selectionPath.getLastPathComponent()).isLeaf() && maybeSelectPath(selectionPath))
            popup.hidePopup();
    }

    /**
     * Returns true only when the path ends in a ViewTreeNode, after sending that node's view path
     * to onViewChosen; null paths and folder nodes return false.
     */
    private boolean maybeSelectPath(@Nullable TreePath selectedTreePath) {
        if (selectedTreePath != null) {
            Object node = selectedTreePath.getLastPathComponent();
            if (node instanceof ViewTreeNode) {
                ViewTreeNode viewNode = (ViewTreeNode) node;
                onViewChosen.accept(viewNode.getViewPath());
                return true;
            }
        }
        return false;
    }

}
