// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.JsonEditor (not in the repository).
package com.garvozo.ignition.client.jsonedit;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jidesoft.filter.Filter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Swing editor of a DocumentModel: one NodeEditor per node, the root's children at depth 0, each
 * container followed by an "add" row unless the editor is read-only. Fires "model" when the model
 * is replaced.
 */
public class JsonEditor extends JPanel {

    public static final Icon EXPANDED = new HierarchyIcon(HierarchyIcon.EXPANDED);
    public static final Icon COLLAPSED = new HierarchyIcon(HierarchyIcon.COLLAPSED);

    private final boolean readOnly;
    private final JPanel body = new JPanel();
    private final List<NodeEditor> rootEditors = new ArrayList<>();
    private final PropertyChangeListener rootListener = this::onRootEvent;

    private DocumentModel model;
    private NodeType shownRootType;
    @SuppressWarnings("rawtypes")
    private Filter filter;

    public JsonEditor(String json, boolean readOnly) {
        this(new DocumentModel(JsonParser.parseString(json == null || json.trim().isEmpty() ? "{}" : json)), readOnly);
    }

    public JsonEditor(DocumentModel model, boolean readOnly) {
        super(new BorderLayout());
        this.readOnly = readOnly;
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(body, BorderLayout.NORTH);
        add(isScrollable() ? new JScrollPane(holder) : holder, BorderLayout.CENTER);
        if (isToolbarVisible() && !readOnly) {
            add(createToolbar(), BorderLayout.NORTH);
        }
        setModel(model);
    }

    // ---- model ----

    public DocumentModel getModel() {
        return model;
    }

    public void setModel(DocumentModel newModel) {
        DocumentModel old = model;
        if (old != null) {
            old.getRoot().removePropertyChangeListener(rootListener);
        }
        for (NodeEditor editor : rootEditors) {
            editor.destroy();
        }
        rootEditors.clear();
        model = newModel;
        if (model != null) {
            model.getRoot().addPropertyChangeListener(rootListener);
        }
        rebuild();
        firePropertyChange("model", old, newModel);
    }

    /** The edited document as JSON. */
    public JsonElement getJsonElement() {
        return model == null ? null : model.toJson();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    // ---- hooks ----

    protected boolean isToolbarVisible() {
        return true;
    }

    protected boolean isScrollable() {
        return true;
    }

    protected NodeEditor newNodeEditor(int depth, NodeEditor parent, DocumentNode node) {
        return new NodeEditor(this, depth, parent, node);
    }

    /** The value a newly inserted value node starts with. */
    protected Object newValueValue() {
        return "value";
    }

    protected void insertNewNode(DocumentNode parent, DocumentNode newNode, int insertionPoint) {
        parent.insertChild(insertionPoint, newNode);
    }

    /** Fills the menu that inserts a new child into parent at insertPt: a value, an object or an array. */
    protected void configureInsertMenu(MenuLike menu, DocumentNode parent, int insertPt) {
        menu.add(new InsertAction("Value", NodeType.Value, parent, insertPt));
        menu.add(new InsertAction("Object", NodeType.Object, parent, insertPt));
        menu.add(new InsertAction("Array", NodeType.Array, parent, insertPt));
    }

    private class InsertAction extends AbstractAction {
        private final NodeType type;
        private final DocumentNode parent;
        private final int insertPt;

        InsertAction(String name, NodeType type, DocumentNode parent, int insertPt) {
            super(name);
            this.type = type;
            this.parent = parent;
            this.insertPt = insertPt;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DocumentNode node = new DocumentNode(type);
            if (type == NodeType.Value) {
                node.setValue(newValueValue());
            }
            if (parent.isObject()) {
                node.setKey(uniqueKey(parent));
            }
            insertNewNode(parent, node, insertPt);
        }
    }

    private static String uniqueKey(DocumentNode parent) {
        String key = "key";
        for (int i = 0; parent.findChild(key).isPresent(); i++) {
            key = "key" + i;
        }
        return key;
    }

    // ---- editing ----

    /** Writes any text still being edited to the document. */
    public void commitEdit() {
        for (NodeEditor editor : new ArrayList<>(rootEditors)) {
            editor.commitEdits();
        }
    }

    /** Shows only rows whose key passes the filter, with their ancestors and descendants. */
    @SuppressWarnings("rawtypes")
    public void applyFilter(Filter filter) {
        this.filter = filter;
        reapplyFilter();
    }

    public void clearFilter() {
        applyFilter(null);
    }

    void reapplyFilter() {
        for (NodeEditor editor : rootEditors) {
            editor.applyFilter(filter, false);
        }
        body.revalidate();
        body.repaint();
    }

    // ---- building ----

    private JToolBar createToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        JButton add = new JButton("+");
        add.setToolTipText("Add");
        add.addActionListener(e -> {
            DocumentNode root = model == null ? null : model.getRoot();
            if (root != null && root.isObjectOrArray()) {
                JPopupMenu menu = new JPopupMenu();
                configureInsertMenu(MenuLike.of(menu), root, root.getChildCount());
                menu.show(add, 0, add.getHeight());
            }
        });
        toolbar.add(add);
        return toolbar;
    }

    private void rebuild() {
        DocumentNode root = model == null ? null : model.getRoot();
        shownRootType = root == null ? null : root.getType();
        if (root != null && !root.isObjectOrArray()) {
            for (NodeEditor editor : rootEditors) {
                editor.destroy();
            }
            rootEditors.clear();
            NodeEditor editor = newNodeEditor(0, null, root);
            editor.init();
            rootEditors.add(editor);
            body.removeAll();
            editor.setAlignmentX(Component.LEFT_ALIGNMENT);
            body.add(editor);
            body.revalidate();
            body.repaint();
        } else {
            if (!rootEditors.isEmpty() && rootEditors.get(0).getNode() == root) {
                rootEditors.get(0).destroy();
                rootEditors.clear();
            }
            NodeEditor.sync(this, null, root, 0, rootEditors, body);
        }
        reapplyFilter();
    }

    private void onRootEvent(PropertyChangeEvent e) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> onRootEvent(e));
            return;
        }
        DocumentNode root = model == null ? null : model.getRoot();
        if (root == null || e.getSource() != root) {
            return;
        }
        if ("children".equals(e.getPropertyName()) || root.getType() != shownRootType
            || ("valueJson".equals(e.getPropertyName()) && root.isObjectOrArray())) {
            rebuild();
        }
    }

    /** The triangle drawn before a container row: pointing right when collapsed, down when expanded. */
    public static class HierarchyIcon implements Icon {
        public static final int COLLAPSED = 0;
        public static final int EXPANDED = 1;

        private static final int SIZE = 12;
        private final int state;

        public HierarchyIcon(int state) {
            this.state = state;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(c != null && c.isEnabled() ? java.awt.Color.DARK_GRAY : java.awt.Color.GRAY);
                if (state == EXPANDED) {
                    g2.fillPolygon(new int[]{x + 2, x + 10, x + 6}, new int[]{y + 4, y + 4, y + 9}, 3);
                } else {
                    g2.fillPolygon(new int[]{x + 4, x + 9, x + 4}, new int[]{y + 2, y + 6, y + 10}, 3);
                }
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
