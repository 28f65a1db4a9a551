// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode (not in the repository).
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.navtree.ProjectBrowserRoot;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A node of the designer's project browser tree. Children are kept in a list; a subclass may load
 * them lazily through loadChildren().
 */
public abstract class AbstractNavTreeNode implements TreeNode {

    public enum DeleteReason {
        Delete, Cut, Move;

        /** The bundle key of the verb shown for this kind of removal. */
        public String getActionWordKey() {
            return "words." + name().toLowerCase();
        }
    }

    protected AbstractNavTreeNode parent;
    protected List<AbstractNavTreeNode> children = new ArrayList<>();
    protected boolean childrenLoaded;
    protected Icon icon;
    protected Icon expandedIcon;
    protected Icon inheritedIcon;
    protected String name;
    private String text;
    private String tooltip;
    private boolean italic;
    private boolean expanded;

    protected Action copyAction;
    protected Action cutAction;
    protected Action pasteAction;
    protected Action deleteAction;
    protected Action renameAction;

    /** An action of a node's popup menu; it acts on the selection the menu was opened for. */
    public abstract static class PopupAction extends AbstractAction {
        protected AbstractNavTreeNode actionHandler;
        protected List<AbstractNavTreeNode> selection = List.of();

        public PopupAction(String bundleKey, Icon icon) {
            super(BundleUtil.i18n(bundleKey), icon);
        }

        public void initialize(List<AbstractNavTreeNode> selection, AbstractNavTreeNode actionHandler) {
            this.selection = selection;
            this.actionHandler = actionHandler;
        }
    }

    // ---- tree structure ----

    protected List<AbstractNavTreeNode> loadChildren() {
        return children;
    }

    private List<AbstractNavTreeNode> kids() {
        if (!childrenLoaded) {
            childrenLoaded = true;
            List<AbstractNavTreeNode> loaded = loadChildren();
            if (loaded != null && loaded != children) {
                children = new ArrayList<>(loaded);
                children.forEach(c -> c.install(this));
            }
        }
        return children;
    }

    public void addChild(AbstractNavTreeNode child) {
        kids().add(child);
        child.install(this);
    }

    /** Drops the loaded children so the next access loads them again. */
    public void recreate() {
        children.forEach(AbstractNavTreeNode::uninstall);
        children = new ArrayList<>();
        childrenLoaded = false;
        changed(this, false);
    }

    /** Hands a change of a node's children, or a request to expand it, up to the browser root, which tells the tree. */
    protected void changed(AbstractNavTreeNode node, boolean expand) {
        if (parent != null) {
            parent.changed(node, expand);
        }
    }

    public void refresh() {
        recreate();
    }

    public void install(AbstractNavTreeNode parent) {
        this.parent = parent;
    }

    protected void uninstall() {
    }

    @Override
    public AbstractNavTreeNode getChildAt(int childIndex) {
        return kids().get(childIndex);
    }

    @Override
    public int getChildCount() {
        return kids().size();
    }

    @Override
    public AbstractNavTreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode node) {
        return kids().indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return getChildCount() == 0;
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.enumeration(kids());
    }

    public TreePath getTreePath() {
        List<Object> path = new ArrayList<>();
        for (AbstractNavTreeNode n = this; n != null; n = n.parent) {
            path.add(0, n);
        }
        return new TreePath(path.toArray());
    }

    // ---- presentation ----

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text != null ? text : name;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Icon getExpandedIcon() {
        return expandedIcon != null ? expandedIcon : icon;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
    }

    public String getWorkspaceName() {
        return null;
    }

    /** True for a node that hangs directly under the project browser root. */
    protected boolean isTopLevelNode() {
        return parent == null || parent.parent == null;
    }

    @Override
    public String toString() {
        return getText();
    }

    // ---- selection and expansion ----

    public void expand() {
        expanded = true;
        changed(this, true);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void select() {
        select(false);
    }

    /** Selects this node's path in the project tree, replacing the tree's selection unless append. */
    public void select(boolean append) {
        TreeSelectionModel model = treeSelectionModel();
        if (model != null && append) {
            model.addSelectionPath(getTreePath());
        } else if (model != null) {
            model.setSelectionPath(getTreePath());
        }
    }

    public boolean isSelected() {
        TreeSelectionModel model = treeSelectionModel();
        return model != null && model.isPathSelected(getTreePath());
    }

    /** The project tree's selection model, when this node hangs under the project browser root. */
    private TreeSelectionModel treeSelectionModel() {
        AbstractNavTreeNode top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        return top instanceof ProjectBrowserRoot ? ((ProjectBrowserRoot) top).getSelectionModel() : null;
    }

    public void onSelected() {
    }

    public void onChildrenSelected(List<TreePath> paths) {
    }

    public void onDoubleClick() {
    }

    // ---- popup menu ----

    /** The popup actions: in the base, the node's own Delete item where it has one. */
    protected Iterable<PopupAction> getPopupActions() {
        PopupAction delete = getDeleteAction();
        return delete == null ? List.of() : List.of(delete);
    }

    /** The node's own Delete item, which acts through its edit handler; none in the base. */
    protected PopupAction getDeleteAction() {
        return null;
    }

    /**
     * The popup actions learn the selection and the edit handler (a node adds those it shows itself); the edit
     * actions are set up for them and the node adds its edit actions.
     */
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        for (PopupAction action : getPopupActions()) {
            action.initialize(selection, getEditActionHandler());
        }
        setupEditActions(paths, selection);
        addEditActions(menu);
    }

    public void showPopupMenu(Component source, int x, int y, int modifiers, TreePath[] paths, List<AbstractNavTreeNode> selection) {
        JPopupMenu menu = new JPopupMenu();
        initPopupMenu(menu, paths, selection, modifiers);
        if (menu.getComponentCount() > 0) {
            menu.show(source, x, y);
        }
    }

    // ---- edit actions (copy / paste / delete / rename) ----

    public boolean isEditActionHandler() {
        return false;
    }

    /**
     * The node that handles this node's edit actions: its nearest ancestor that is a handler (a folder handles the
     * nodes below it), else itself when it is one.
     */
    protected AbstractNavTreeNode getEditActionHandler() {
        AbstractNavTreeNode node = parent;
        while (node != null && !node.isEditActionHandler()) {
            node = node.parent;
        }
        return node != null || !isEditActionHandler() ? node : this;
    }

    /**
     * Sets up Rename for an editable node, and Copy, Cut, Paste and Delete of the selection through the edit handler
     * and the system clipboard, each enabled as the handler allows; with no handler there are none of the four.
     */
    protected void setupEditActions(TreePath[] paths, List<AbstractNavTreeNode> selection) {
        renameAction = isEditable() ? editAction("words.rename", true, () -> startEditing(this)) : null;
        AbstractNavTreeNode handler = getEditActionHandler();
        if (handler == null) {
            copyAction = cutAction = pasteAction = deleteAction = null;
            return;
        }
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Consumer<Transferable> toClipboard = data -> {
            if (data != null) {
                clipboard.setContents(data, null);
            }
        };
        boolean canCopy = handler.canCopy(selection);
        boolean canDelete = handler.canDelete(selection);
        copyAction = editAction("words.copy", canCopy, () -> toClipboard.accept(handler.doCopy(selection)));
        cutAction = editAction("words.cut", canCopy && canDelete, () -> toClipboard.accept(handler.doCut(selection)));
        pasteAction = editAction("words.paste", handler.canPaste(selection, clipboard.getContents(null)),
            () -> handler.doPaste(selection, clipboard.getContents(null), false));
        if (getDeleteAction() != null) {
            getDeleteAction().setEnabled(canDelete);
        }
        deleteAction = editAction("words.delete", canDelete, () -> {
            if (handler.confirmDelete(selection)) {
                handler.doDelete(selection, DeleteReason.Delete);
            }
        });
    }

    private static Action editAction(String bundleKey, boolean enabled, Runnable run) {
        Action action = new AbstractAction(BundleUtil.i18n(bundleKey)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                run.run();
            }
        };
        action.setEnabled(enabled);
        return action;
    }

    /** Adds the edit actions that are set. */
    protected void addEditActions(JPopupMenu menu) {
        for (Action action : new Action[] {copyAction, cutAction, pasteAction, deleteAction, renameAction}) {
            if (action != null) {
                menu.add(action);
            }
        }
    }

    /** Hands a request to edit a node's text in place up to the browser root, which starts the tree's editor. */
    protected void startEditing(AbstractNavTreeNode node) {
        if (parent != null) {
            parent.startEditing(node);
        }
    }

    /**
     * The tree's in-place edit ended with the text: a new name that isValidName refuses is shown with
     * getInvalidNameErrorMessage and dropped, another goes to onEdit.
     */
    public void textEdited(String newText) {
        if (newText.equals(getText())) {
            return;
        }
        if (!isValidName(newText)) {
            ErrorUtil.showWarning(getInvalidNameErrorMessage(newText));
            return;
        }
        onEdit(newText);
    }

    /** Takes a new name typed in the tree; the base keeps none. */
    public void onEdit(String newTextValue) {
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isValidName(String aName) {
        return aName != null && !aName.isBlank();
    }

    protected String getInvalidNameErrorMessage(String attemptedName) {
        return "Invalid name: " + attemptedName;
    }

    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        return false;
    }

    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        return false;
    }

    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable data) {
        return false;
    }

    public boolean canDrag(List<AbstractNavTreeNode> draggedChildren) {
        return false;
    }

    public boolean canDrop(AbstractNavTreeNode dropTarget, List<DataFlavor> flavors) {
        return false;
    }

    /** Asks the user whether to delete the nodes. */
    public boolean confirmDelete(List<? extends AbstractNavTreeNode> selectedChildren) {
        String names = selectedChildren.stream().map(AbstractNavTreeNode::getText).collect(Collectors.joining(", "));
        return Boolean.TRUE.equals(ErrorUtil.showConfirm("Really delete " + names + "?", BundleUtil.i18n("phrase.Delete")));
    }

    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
    }

    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        return null;
    }

    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        return null;
    }

    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable data, boolean isDrop) {
        return false;
    }
}
