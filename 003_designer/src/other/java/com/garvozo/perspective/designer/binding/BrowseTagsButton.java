/*
 * Provides an icon button that toggles a popup holding a tag tree, a refresh button and an OK
 * button, and hands the picked tag to subclasses through onTagSelected. A tag is delivered either
 * by double-clicking a node or by pressing OK, which is enabled only while the lead selection
 * resolves to a tag path. The tree is built once in the constructor by createTree, whose mode
 * chooses a realtime tag browser or a unified browser. The same tree and popup are then reused on
 * every press.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.common.BundleUtil;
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

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public abstract class BrowseTagsButton extends IconButton {

    private final JTree tree;
    private final JidePopup popup;

    public enum BrowseTreeMode {
        REALTIME,
        UNIFIED
    }

    public BrowseTagsButton(DesignerContext context) {
        this(context, BrowseTreeMode.REALTIME);
    }

    public BrowseTagsButton(DesignerContext context, BrowseTreeMode mode) {
        super(VectorIcons.get("tag"), "perspective.Binding.BrowseTags");

        tree = createTree(context, mode);

        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addMouseListener(new CommonMouseAdapter() {
            @Override
            protected void onClick(MouseEvent event, Point point, int modifiers) {
                // Only double clicks pick a tag. The popup closes only when the selection resolves
                // to a tag, so double-clicking a folder or meta node leaves it open.
                if (event.getClickCount() == 2) {
                    TreePath selectionPath = tree.getSelectionPath();
                    getTagPath(selectionPath).ifPresent(tp -> {
                        onTagSelected(tp);
                        popup.hidePopup();
                    });
                }
            }
        });
        // okAction is a field initializer, so it is already set when this listener is attached
        // even though it is declared further down the class.
        tree.addTreeSelectionListener(e -> {
            TreePath path = e.getNewLeadSelectionPath();
            okAction.setEnabled(getTagPath(path).isPresent());
        });

        JPanel main = new JPanel(new MigLayout("ins 4, gapx 0, wrap 2", "[grow][]", "[][grow][]"));
        main.add(new JLabel(BundleUtil.i18n("perspective.Binding.BrowserTags.SelectTagPath")), "grow");
        IconButton refreshButton = new IconButton(
            VectorIcons.get("refresh"),
            "perspective.Binding.BrowseTags.Refresh.Tooltip",
            e -> {
                // Refresh resets the root of whichever browser type the tree is. Any other tree
                // type is left alone, and the button is hidden for it below.
                if (tree instanceof TagBrowserTree browserTree) {
                    browserTree.getTagModel().resetRoot();
                } else if (tree instanceof UnifiedBrowserTree unifiedTree) {
                    unifiedTree.resetRoot();
                }
            });
        refreshButton.setVisible(tree instanceof TagBrowserTree || tree instanceof UnifiedBrowserTree);
        main.add(refreshButton);
        main.add(new JScrollPane(tree), "span 2, grow");
        main.add(new JButton(okAction), "span 2, ax 50%");
        main.setPreferredSize(new Dimension(250, 400));

        popup = new JidePopup();
        popup.setContentPane(main);
        // Focus goes to the tree when the popup opens, so keyboard navigation starts there.
        popup.setDefaultFocusComponent(tree);
    }

    protected JTree createTree(DesignerContext context, BrowseTreeMode mode) {
        // Realtime mode builds a simple tag browser with data type browsing off and the client
        // provider excluded. Unified mode instead passes a provider filter set containing only
        // client.
        if (mode == BrowseTreeMode.REALTIME) {
            return TagBrowserTree.getBuilder().displaySimple().dataTypeBrowsing(false).withoutProviders("client").build(context);
        } else {
            UnifiedBrowserTree tree = new UnifiedBrowserTree(context);
            tree.setProviderFilter(Collections.singleton("client"));
            return tree;
        }
    }

    protected abstract void onTagSelected(TagPath tag);

    @Override
    protected void onPress(MouseEvent e) {
        showPopup();
    }

    /**
     * OK starts disabled until the selection listener sees a resolvable tag. It reads the lead
     * selection path and hides the popup even when no tag resolves.
     */
    private final Action okAction = new BaseAction("Actions.OK") {
        {
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            getTagPath(tree.getLeadSelectionPath()).ifPresent(tp -> {
                onTagSelected(tp);
            });
            popup.hidePopup();
        }
    };

    /**
     * Resolves a tree path to a tag path. A BrowseTreeNode counts only if isSelectable accepts it,
     * and a unified node yields its own optional path converted to a tag path. A null path, a meta
     * node or any other node type gives empty, and a rejected BrowseTreeNode still falls through
     * to the unified check.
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

    /**
     * Subclasses can override this to narrow what may be picked; by default every node except meta
     * nodes is accepted.
     */
    protected boolean isSelectable(BrowseTreeNode node) {
        return node != null && !node.isMetaNode();
    }

    private void showPopup() {
        // The owner is set on every press before toggling, so a second press while the popup is
        // open closes it instead of reopening it.
        popup.setOwner(this);
        if (popup.isPopupVisible()) {
            popup.hidePopup();
        } else {
            popup.showPopup();
        }
    }

    /**
     * Gives code in the same package direct access to the browse tree.
     */
    JTree getBrowseTree() {
        return tree;
    }

}
