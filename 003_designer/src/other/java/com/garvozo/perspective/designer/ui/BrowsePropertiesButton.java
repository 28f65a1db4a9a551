/*
 * An icon button that opens a popup holding a filterable tree of the view, session, page,
 * component and property nodes, built from the design adapter. When a property node is picked, by
 * double-clicking a leaf or pressing OK, its component path is resolved to a symbolic path. The
 * result is wrapped in a PropertyPath and handed to the subclass's onPropertySelected. The tree
 * shows the filter field's display model, so typing narrows the nodes, and any non-blank filter
 * expands the whole tree. expandTree selects a component's node and expands it at once if the
 * popup is open, or stores it to expand the next time the popup opens. dispose hides the popup and
 * drops the tree, models and filter.
 */
package com.garvozo.perspective.designer.ui;

import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.designer.DesignerComponentRegistry;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.model.ComponentPath;
import com.garvozo.perspective.designer.model.PropertyPath;
import com.garvozo.perspective.designer.ui.trees.PropTreeComponentNode;
import com.garvozo.perspective.designer.ui.trees.PropTreePageNode;
import com.garvozo.perspective.designer.ui.trees.PropTreePropertyNode;
import com.garvozo.perspective.designer.ui.trees.PropTreeRootNode;
import com.garvozo.perspective.designer.ui.trees.PropTreeSessionNode;
import com.garvozo.perspective.designer.ui.trees.PropTreeViewNode;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.TreeUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class BrowsePropertiesButton extends IconButton {

    private static final Icon VIEW_ICON = NavTreeIcon.createIcon(ViewWorkspace.class, "view-icon.png");
    private static final Icon SESSION_ICON = DesignerHook.ICONS.getInteractiveIcon("session");
    private static final Icon PAGE_ICON = DesignerHook.ICONS.getInteractiveIcon("page");

    private final DesignAdapter adapter;
    private JidePopup popup;

    private PropTreeRootNode rootNode;
    private TreeModel treeModel;
    private JTree tree;
    private QuickTreeFilterField filter;

    /**
     * Pending expansion stored by expandTree while the popup is hidden. showPopup consumes it and
     * sets it back to null.
     */
    private @Nullable TreePath pathToExpand = null;

    public BrowsePropertiesButton(DesignAdapter adapter) {
        super(VectorIcons.get("property"), "perspective.Binding.BrowseProperties");
        this.adapter = adapter;

        rootNode = new PropTreeRootNode(adapter);
        treeModel = new DefaultTreeModel(rootNode);
        // The filter wraps the unfiltered model, and its display model is what the tree actually
        // shows.
        filter = new QuickTreeFilterField(treeModel) {

            @Override
            public void applyFilter(String s) {
                super.applyFilter(s);

                if (!StringUtils.isBlank(s)) {
                    // Expansion is posted to the event queue so it runs after the current
                    // applyFilter call has returned. A blank filter leaves the expansion state as
                    // it was.
                    EventQueue.invokeLater(() -> TreeUtils.expandAll(tree, true));
                }
            }
        };

        // Because the tree shows the display model instead of treeModel, typed filter text changes
        // which nodes appear.
        tree = new JTree(filter.getDisplayTreeModel());
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addMouseListener(new CommonMouseAdapter() {
            @Override
            protected void onClick(final MouseEvent event,
                                   final Point point,
                                   final int modifiers) {
                // This relies on the selection set by the first click of the double-click, so the
                // selection path is the node that was clicked.
                if (event.getClickCount() == 2) {
                    TreePath selectionPath = tree.getSelectionPath();
                    if (null != selectionPath) {
                        Object lastPathComponet = selectionPath.getLastPathComponent();
                        //only accept leaf nodes
                        if (((TreeNode) lastPathComponet).isLeaf()) {
                            // The popup closes only when the conversion succeeds. A leaf that is
                            // not a property node, or a failed lookup, leaves it open.
                            if (maybeSelectPath(selectionPath)) {
                                popup.hidePopup();
                            }
                        }
                    }
                }
            }
        }
        );
        tree.addTreeSelectionListener(e -> {
            TreePath path = e.getNewLeadSelectionPath();
            // OK is enabled only while the lead selection is a property node, and clearing the
            // selection disables it again.
            okAction.setEnabled(path != null && path.getLastPathComponent() instanceof PropTreePropertyNode);
        });

        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(
                final JTree tree,
                final Object value,
                final boolean selected,
                final boolean expanded,
                final boolean leaf,
                final int row,
                final boolean hasFocus
            ) {
                // super sets the label text and the default leaf or folder icon, and the branches
                // below replace that icon by node type. A component node keeps the default icon
                // unless the registry knows its type and the descriptor supplies an icon.
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

                if (value instanceof PropTreeComponentNode) {
                    String componentTypeId = ((PropTreeComponentNode) value).getComponent().type;
                    DesignerComponentRegistry registry = DesignerHook.get(adapter.getContext())
                            .getDesignerComponentRegistry();
                    registry.find(componentTypeId)
                            .flatMap(ComponentDescriptor::getIcon)
                            .ifPresent(icon -> setIcon(icon, selected));
                } else if (value instanceof PropTreeViewNode) {
                    setIcon(VIEW_ICON, selected);
                } else if (value instanceof PropTreeSessionNode) {
                    setIcon(SESSION_ICON, selected);
                } else if (value instanceof PropTreePageNode) {
                    setIcon(PAGE_ICON, selected);
                }

                return this;
            }

            // When the row is selected, an InteractiveIcon is drawn in its selected variant. Other
            // icons are used as given.
            void setIcon(Icon icon, boolean selected) {
                if (selected && icon instanceof InteractiveIcon) {
                    super.setIcon(((InteractiveIcon) icon).getSelected());
                } else {
                    super.setIcon(icon);
                }
            }
        });

        JPanel main = new JPanel(new MigLayout());
        main.add(filter, "pushx, growx, wrap");
        main.add(new JScrollPane(tree), "push, grow, wrap");
        main.add(new JButton(okAction), "ax 50%");
        main.setPreferredSize(new Dimension(250, 400));

        popup = new JidePopup();
        popup.setContentPane(main);
        popup.setDefaultFocusComponent(tree);
    }

    @Override
    protected void onPress(MouseEvent e) {
        showPopup();
    }

    /**
     * Field initializers run before the constructor body, so okAction already exists when the
     * selection listener and OK button refer to it. It starts disabled until a property node is
     * selected.
     */
    private final Action okAction = new BaseAction("Actions.OK") {
        {
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Unlike a double-click, OK hides the popup whether or not the selection succeeded.
            maybeSelectPath(tree.getSelectionPath());
            popup.hidePopup();
        }
    };

    /**
     * If the component has no node in the tree, nothing happens. Otherwise the node is selected
     * even while the popup is hidden.
     */
    public void expandTree(ComponentPath component) {
        rootNode.findTreePath(component).ifPresent(treePath -> {
            tree.setSelectionPath(treePath);

            if (popup.isPopupVisible()) {
                tree.expandPath(treePath);
            } else {                    // defer expansion
                pathToExpand = treePath;
            }
        });
    }

    /**
     * Returns true only when a property node was converted and passed to onPropertySelected. The
     * index paths "session" and "page" map to one-element symbolic paths of the same name, and ""
     * maps to ["view"]. Any other path is resolved through the adapter, and the calling thread
     * waits up to 5 seconds for it. A timeout or other failure shows an error dialog and returns
     * false.
     */
    private boolean maybeSelectPath(@Nullable TreePath selectedTreePath) {
        if (selectedTreePath != null) {
            Object node = selectedTreePath.getLastPathComponent();
            if (node instanceof PropTreePropertyNode ptn) {
                try {
                    String indexPath = ptn.getComponentPath();

                    List<String> symbolicPath;
                    if ("session".equals(indexPath)) {
                        symbolicPath = Collections.singletonList("session");
                    } else if ("page".equals(indexPath)) {
                        symbolicPath = Collections.singletonList("page");
                    } else if ("".equals(indexPath)) {
                        symbolicPath = Collections.singletonList("view");
                    } else {
                        symbolicPath = adapter.getSymbolicPath(indexPath)
                                .get(5, TimeUnit.SECONDS);
                    }

                    ComponentPath componentPath = new ComponentPath(symbolicPath);
                    onPropertySelected(new PropertyPath(componentPath, ptn.getScope(), ptn.getPropertyPath()));
                    return true;
                } catch (Exception e) {
                    ErrorUtil.showError("Unable to select path", e);
                }
            }
        }

        return false;
    }

    /**
     * Each press toggles the popup. Every opening clears the filter text, so the full tree is
     * shown.
     */
    private void showPopup() {
        popup.setOwner(this);

        if (popup.isPopupVisible()) {
            popup.hidePopup();
        } else {
            filter.setText("");
            popup.showPopup();

            if (pathToExpand != null) {
                // The stored path is expanded and scrolled into view on a later event, after the
                // popup has been shown, and is then cleared so it is used only once.
                EventQueue.invokeLater(() -> {
                    tree.expandPath(pathToExpand);
                    tree.scrollPathToVisible(pathToExpand);
                    pathToExpand = null;
                });
            }
        }
    }

    /**
     * Subclasses receive the chosen property here. It is called on the same thread that handled
     * the click or OK action.
     */
    protected abstract void onPropertySelected(PropertyPath path);

    /**
     * Releases the popup, tree, models and filter by clearing their fields. No other method on
     * this button may be called afterwards, because the fields they use are now null.
     */
    public void dispose() {
        popup.hidePopup();
        pathToExpand = null;

        tree.setModel(null);
        tree = null;
        treeModel = null;
        rootNode = null;
        filter.setTree(null);
        filter.setTreeModel(null);
        filter = null;
        popup = null;

        removeAll();
    }
}
