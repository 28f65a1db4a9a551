/*
 * Icon button that toggles a popup holding a tag tree and an OK button, and hands the chosen tag
 * to subclasses through onTagSelected. The tree is built in one of two modes. Realtime mode gives
 * a simple tag browser without the client provider, and unified mode gives a unified browser tree
 * with a provider filter of client. Only one node can be selected at a time, and OK is enabled
 * only while that node maps to a tag path. A double-click or OK passes the path on and hides the
 * popup.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.TagBrowserTree;
import com.garvozo.ignition.designer.tags.tree.UnifiedBrowserTree;
import com.jidesoft.popup.JidePopup;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

public abstract class BrowseTagsButton extends IconButton {

    private final JTree tree;
    private final JidePopup popup;


    /**
     * Defaults to realtime mode.
     */
    public BrowseTagsButton(DesignerContext context) {
        this(context, BrowseTreeMode.REALTIME);
    }

    public BrowseTagsButton(DesignerContext context, BrowseTreeMode mode) {
        super(VectorIcons.get("tag"), "perspective.Binding.BrowseTags");

        tree = createTree(context, mode);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addMouseListener(new CommonMouseAdapter() {
            @Override
            protected void onClick(MouseEvent e, Point point, int modifiers) {
                // Only double-clicks choose a tag; a single click just changes the selection. The
                // popup hides only when the selected node resolves to a tag path.
                if (e.getClickCount() == 2) {
                    TreePath selectionPath = tree.getSelectionPath();
                    getTagPath(selectionPath).ifPresent(tp -> {
                        onTagSelected(tp);
                        popup.hidePopup();
                    });
                }
            }
        });

        tree.addTreeSelectionListener(e -> {
            TreePath path = e.getNewLeadSelectionPath();
            // Keeps OK in step with the lead selection, so it stays disabled for a meta node, a
            // node of another type or an empty selection.
            okAction.setEnabled(getTagPath(path).isPresent());
        });

        JPanel main = new JPanel(new MigLayout());
        main.add(new JScrollPane(tree), "push, grow, wrap");
        main.add(new JButton(okAction), "ax 50%");
        main.setPreferredSize(new Dimension(250, 400));

        popup = new JidePopup();
        popup.setContentPane(main);
        popup.setDefaultFocusComponent(tree);
    }

    /**
     * Protected so subclasses can build another tree, but getTagPath only resolves BrowseTreeNode
     * and UnifiedBrowserTree.Node entries.
     */
    protected JTree createTree(DesignerContext context, BrowseTreeMode mode) {
        if (mode == BrowseTreeMode.REALTIME) {
            return TagBrowserTree.getBuilder()
                .displaySimple()
                .dataTypeBrowsing(false)
                .withoutProviders("client")
                .build(context);
        } else {
            UnifiedBrowserTree tree = new UnifiedBrowserTree(context);
            tree.setProviderFilter(Collections.singleton("client"));
            return tree;
        }
    }

    @Override
    protected void onPress(MouseEvent e) {
        showPopup();
    }

    /**
     * Starts disabled until the selection listener finds a tag path. Unlike the double-click path,
     * it hides the popup even when no tag path resolves.
     */
    private final Action okAction = new BaseAction("Actions.OK") {
        {
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            getTagPath(tree.getLeadSelectionPath()).ifPresent(tp -> onTagSelected(tp));
            popup.hidePopup();
        }
    };

    /**
     * A selectable browse node yields its own tag path, and a unified node's qualified path is
     * converted. A null path or any other node gives empty.
     */
    private Optional<TagPath> getTagPath(@Nullable TreePath treePath) {
        if (treePath != null) {
            if (treePath.getLastPathComponent() instanceof BrowseTreeNode) {
                BrowseTreeNode node = (BrowseTreeNode) treePath.getLastPathComponent();
                if (isSelectable(node)) {
                    return Optional.of(node.getTagPath());
                }
            }

            if (treePath.getLastPathComponent() instanceof UnifiedBrowserTree.Node) {
                UnifiedBrowserTree.Node node = (UnifiedBrowserTree.Node) treePath.getLastPathComponent();
                return node.getPath().map(QualifiedPathUtils::toTagPathNew);
            }
        }
        return Optional.empty();
    }

    protected boolean isSelectable(BrowseTreeNode node) {
        return node != null && !node.isMetaNode();
    }

    private void showPopup() {
        // The owner is set on every press so the popup anchors to this button. A second press
        // while the popup is visible hides it.
        popup.setOwner(this);

        if (popup.isPopupVisible()) {
            popup.hidePopup();
        } else {
            popup.showPopup();
        }
    }

    abstract protected void onTagSelected(TagPath tag);


    JTree getBrowseTree() {
        return tree;
    }

    public enum BrowseTreeMode {
        REALTIME,
        UNIFIED
    }

}
