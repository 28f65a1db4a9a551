/*
 * Button that opens a popup tree of sessions, pages, views, components and their properties, built
 * from the design adapter, and reports the property the user picks. A filter field wraps the tree
 * model, and the tree shows the filter's display model. Double-clicking a leaf, or pressing OK,
 * passes the selected tree path to maybeSelectPath. That method turns the node's index path into a
 * symbolic component path and hands a PropertyPath to the subclass's onPropertySelected.
 * expandTree can select a component's node ahead of time; while the popup is hidden, the path is
 * kept in pathToExpand and expanded when the popup next opens.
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

import javax.annotation.Nullable;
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

public abstract class BrowsePropertiesButton extends IconButton {

    private static final Icon VIEW_ICON = NavTreeIcon.createIcon(ViewWorkspace.class, "view-icon.png");
    private static final Icon SESSION_ICON = DesignerHook.ICONS.getInteractiveIcon("session");
    private static final Icon PAGE_ICON = DesignerHook.ICONS.getInteractiveIcon("page");

    private final DesignAdapter adapter;
    private final JidePopup popup;
    private final PropTreeRootNode rootNode;
    private final TreeModel treeModel;
    private final JTree tree;
    private final QuickTreeFilterField filter;

    /**
     * Path chosen by expandTree while the popup was hidden. It is expanded every time the popup
     * opens, until expandTree replaces it or dispose clears it.
     */
    private TreePath pathToExpand = null;

    public BrowsePropertiesButton(DesignAdapter adapter) {
        super(VectorIcons.get("property"), "perspective.Binding.BrowseProperties");

        this.adapter = adapter;
        rootNode = new PropTreeRootNode(adapter);
        treeModel = new DefaultTreeModel(rootNode);

        // Expand the whole tree whenever a non-blank filter is applied
        filter = new QuickTreeFilterField(treeModel) {
            @Override
            public void applyFilter(String s) {
                super.applyFilter(s);

                if (!StringUtils.isBlank(s)) {
                    // Queued on the event queue, so the expansion runs after this filter call has
                    // returned.
                    EventQueue.invokeLater(() -> TreeUtils.expandAll(tree, true));
                }
            }
        };
        tree = new JTree(filter.getDisplayTreeModel());
        // The root is hidden, so its children appear as the top rows.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addMouseListener(new CommonMouseAdapter() {
            @Override
            protected void onClick(MouseEvent event, Point point, int modifiers) {
                // Only a double click on a selected leaf acts. The popup closes only if
                // maybeSelectPath handled the node, so a leaf that is not a property node leaves
                // it open.
                if (event.getClickCount() == 2) {
                    TreePath selectionPath = tree.getSelectionPath();
                    if (selectionPath != null &&
                        ((TreeNode) selectionPath.getLastPathComponent()).isLeaf()) {

                        if (maybeSelectPath(selectionPath)) {
                            popup.hidePopup();
                        }
                    }
                }
            }
        });

        // okAction is a field initializer, and those run before this constructor body, so it
        // already exists when this listener and the OK button below use it.
        tree.addTreeSelectionListener(e -> {
            TreePath path = e.getNewLeadSelectionPath();
            // OK is enabled only when the lead selection is a property node. A cleared selection
            // gives a null path and disables it.
            okAction.setEnabled(path != null && path.getLastPathComponent() instanceof PropTreePropertyNode);
        });

        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                          boolean expanded, boolean leaf, int row, boolean hasFocus) {

                // The default renderer sets the text and the default icon first. The branches
                // below only swap the icon for known node types.
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

                if (value instanceof PropTreeComponentNode) {
                    String componentTypeId = ((PropTreeComponentNode) value).getComponent().type;

                    DesignerComponentRegistry registry = DesignerHook.get(adapter.getContext())
                        .getDesignerComponentRegistry();

                    // Component nodes take the icon registered for their component type id. If the
                    // type or its icon is not found, the default icon set by super stays.
                    registry.find(componentTypeId)
                        .flatMap(ComponentDescriptor::getIcon)
                        .ifPresent(icon -> {
                            setIcon(icon, selected);
                        });

                } else if (value instanceof PropTreeViewNode) {
                    setIcon(VIEW_ICON, selected);

                } else if (value instanceof PropTreeSessionNode) {
                    setIcon(SESSION_ICON, selected);

                } else if (value instanceof PropTreePageNode) {
                    setIcon(PAGE_ICON, selected);
                }

                return this;
            }

            // Interactive icons carry a separate selected variant, which is used when the row is
            // selected.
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
     * Starts disabled until the selection listener sees a property node.
     */
    private final Action okAction = new BaseAction("Actions.OK") {
        {
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The popup is hidden whether or not the selection was handled, for example after the
            // error dialog from maybeSelectPath.
            maybeSelectPath(tree.getSelectionPath());
            popup.hidePopup();
        }
    };

    /**
     * Finds the tree path for the component and selects it. Nothing changes when the component has
     * no node.
     */
    public void expandTree(ComponentPath component) {
        rootNode.findTreePath(component).ifPresent(treePath -> {
            tree.setSelectionPath(treePath);

            // While the popup is hidden, the path is kept so showPopup can expand it once the
            // popup is on screen.
            if (popup.isPopupVisible()) {
                tree.expandPath(treePath);
            } else {
                pathToExpand = treePath;
            }
        });
    }

    /**
     * Attempts to take the provided tree path and convert it into a {@link PropertyPath} and invoke the
     * {@link #onPropertySelected(PropertyPath)} callback. Does nothing if the path is null or doesn't end in a
     * property node.
     *
     * @param selectedTreePath the path selected in the tree
     *
     * @return {@code true} if the selection was handled.
     */
    private boolean maybeSelectPath(@Nullable TreePath selectedTreePath) {
        if (selectedTreePath != null) {
            Object node = selectedTreePath.getLastPathComponent();
            if (node instanceof PropTreePropertyNode) {
                PropTreePropertyNode ptn = (PropTreePropertyNode) node;

                try {
                    // Index path of the node's component: "session", "page", or "" for the view
                    // itself. Any other value is resolved through the adapter.
                    String indexPath = ptn.getComponentPath();

                    // Session, page and view (empty path) map directly to their symbolic names
                    List<String> symbolicPath;
                    if ("session".equals(indexPath)) {
                        symbolicPath = Collections.singletonList("session");
                    } else if ("page".equals(indexPath)) {
                        symbolicPath = Collections.singletonList("page");
                    } else if ("".equals(indexPath)) {
                        symbolicPath = Collections.singletonList("view");
                    } else {
                        // The adapter returns a future. Waiting longer than 5 seconds raises a
                        // timeout, which, like any other failure here, is caught below, shown as
                        // an error, and returns false.
                        symbolicPath = adapter.getSymbolicPath(indexPath).get(5, TimeUnit.SECONDS);
                    }

                    // For example, "page" becomes a ComponentPath of ["page"], combined with the
                    // node's scope and property path.
                    ComponentPath componentPath = new ComponentPath(symbolicPath);
                    onPropertySelected(new PropertyPath(componentPath, ptn.getScope(), ptn.getPropertyPath()));
                    return true;
                } catch (Exception e) {
                    ErrorUtil.showError("Unable to select path", e);
                    return false;
                }
            }
        }

        return false;
    }

    private void showPopup() {
        popup.setOwner(this);

        // Pressing while the popup is open closes it, so the button toggles the popup.
        if (popup.isPopupVisible()) {
            popup.hidePopup();
        } else {
            // The filter is cleared on every opening, so the full tree shows instead of the last
            // search.
            filter.setText("");
            popup.showPopup();

            if (pathToExpand != null) {
                // Wait on the invokeLater until the popup panel is visible, otherwise it doesn't show.
                EventQueue.invokeLater(() -> {
                    tree.expandPath(pathToExpand);
                    tree.scrollPathToVisible(pathToExpand);
                });
            }
        }
    }

    protected abstract void onPropertySelected(PropertyPath propertyPath);

    /**
     * Hides the popup, drops any pending expansion and detaches the model from both the tree and
     * the filter, then removes the button's child components.
     */
    public void dispose() {
        popup.hidePopup();
        pathToExpand = null;

        tree.setModel(null);
        filter.setTree(null);
        filter.setTreeModel(null);

        removeAll();
    }

}
