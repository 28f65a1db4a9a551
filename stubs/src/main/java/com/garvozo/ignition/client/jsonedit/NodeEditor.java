// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.NodeEditor (not in the repository).
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.jidesoft.filter.Filter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * One row of the JSON editor for a node (key, value and the row's gutter and icons) with the
 * editors of the node's children below it. An editor without a node is the "add" row at the end of
 * a container. The JsonEditor builds editors through newNodeEditor and then initialises them, so
 * subclasses are fully constructed when onInit runs.
 */
public class NodeEditor extends JPanel {

    private static final int INDENT = 14;

    private final JsonEditor jsonEditor;
    private final int depth;
    private final NodeEditor parentEditor;
    private final DocumentNode node;

    private final MainEditor mainEditor;
    private final JPanel childPanel;
    private final List<NodeEditor> childEditors = new ArrayList<>();

    private KeyEditorField keyEditor;
    private JComponent valueEditor;
    private NodeType shownType;
    private boolean expanded = true;
    private boolean initialized;

    private final PropertyChangeListener nodeListener = this::onNodeEvent;

    private final MouseListener popupListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }
    };

    protected NodeEditor(JsonEditor jsonEditor, int depth, NodeEditor parentEditor, DocumentNode node) {
        this.jsonEditor = jsonEditor;
        this.depth = depth;
        this.parentEditor = parentEditor;
        this.node = node;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        mainEditor = new MainEditor();
        mainEditor.setAlignmentX(Component.LEFT_ALIGNMENT);
        childPanel = new JPanel();
        childPanel.setLayout(new BoxLayout(childPanel, BoxLayout.Y_AXIS));
        childPanel.setOpaque(false);
        childPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(mainEditor);
        add(childPanel);
    }

    // ---- accessors ----

    public int getDepth() {
        return depth;
    }

    public DocumentNode getNode() {
        return node;
    }

    public MainEditor getMainEditor() {
        return mainEditor;
    }

    public DocumentModel getModel() {
        return jsonEditor.getModel();
    }

    /** The node's path as text, "" for an editor without a node. */
    public String getPath() {
        return node == null ? "" : node.getPath().toString();
    }

    /** True if the editor is not read-only and the model lets this node's value change. */
    public boolean isMutable() {
        return !jsonEditor.isReadOnly() && (node == null || getModel() == null || getModel().isValueEditable(node));
    }

    // ---- hooks ----

    protected KeyEditorField createKeyEditor(DocumentNode node) {
        return new KeyEditorField(node);
    }

    protected JComponent createValueEditor(DocumentNode node, MouseListener popupListener) {
        return new ValueEditor(node, popupListener);
    }

    /** A component shown beside an object row, chosen by the object's schema (which may be null). */
    protected Optional<JComponent> getObjectHelper(JsonSchema schema) {
        return Optional.empty();
    }

    /** Called once the editor is built and shown in its JsonEditor. */
    protected void onInit() {
    }

    /** Called when the editor is discarded. */
    protected void onDestroy() {
    }

    /** Adds this row's own entries to its context menu; the editing entries follow them. */
    protected void initContextMenu(JPopupMenu menu) {
    }

    protected void changeNodeType(NodeType type) {
        if (node != null) {
            node.setType(type);
        }
    }

    /** The text of the row that adds a child to the given container. */
    protected String getAddChildText(DocumentNode parent) {
        return parent != null && parent.isArray() ? "Add item" : "Add key";
    }

    // ---- building ----

    /** The container this editor's node sits in (for an "add" row, the container it adds to). */
    DocumentNode getContainerNode() {
        if (node != null) {
            return node.getParent();
        }
        return parentEditor != null ? parentEditor.getNode() : (getModel() == null ? null : getModel().getRoot());
    }

    void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        buildRow();
        if (node != null) {
            buildChildren();
            node.addPropertyChangeListener(nodeListener);
        }
        onInit();
    }

    void destroy() {
        if (!initialized) {
            return;
        }
        initialized = false;
        for (NodeEditor child : childEditors) {
            child.destroy();
        }
        if (node != null) {
            node.removePropertyChangeListener(nodeListener);
        }
        if (valueEditor instanceof ValueEditor) {
            ((ValueEditor) valueEditor).dispose();
        }
        onDestroy();
    }

    private void buildRow() {
        JPanel content = mainEditor.content;
        content.removeAll();
        if (valueEditor instanceof ValueEditor) {
            ((ValueEditor) valueEditor).dispose();
        }
        keyEditor = null;
        valueEditor = null;
        content.add(Box.createHorizontalStrut(depth * INDENT));

        if (node == null) {
            content.add(Box.createHorizontalStrut(INDENT));
            JLabel add = new JLabel("+ " + getAddChildText(getContainerNode()));
            add.setForeground(Color.GRAY);
            add.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            add.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    DocumentNode container = getContainerNode();
                    if (container != null && isMutable()) {
                        JPopupMenu menu = new JPopupMenu();
                        jsonEditor.configureInsertMenu(MenuLike.of(menu), container, container.getChildCount());
                        menu.show(add, 0, add.getHeight());
                    }
                }
            });
            content.add(add);
            content.add(Box.createHorizontalGlue());
            mainEditor.revalidate();
            return;
        }

        shownType = node.getType();
        if (node.isObjectOrArray()) {
            JLabel toggle = new JLabel(expanded ? JsonEditor.EXPANDED : JsonEditor.COLLAPSED);
            toggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            toggle.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    setExpanded(!expanded);
                    toggle.setIcon(expanded ? JsonEditor.EXPANDED : JsonEditor.COLLAPSED);
                }
            });
            content.add(toggle);
        } else {
            content.add(Box.createHorizontalStrut(INDENT));
        }

        if (!node.isRoot()) {
            keyEditor = createKeyEditor(node);
            keyEditor.addMouseListener(popupListener);
            keyEditor.setMaximumSize(keyEditor.getPreferredSize());
            content.add(keyEditor);
            content.add(new JLabel(" : "));
        }

        valueEditor = createValueEditor(node, popupListener);
        if (valueEditor != null) {
            content.add(valueEditor);
        }
        if (node.isObject()) {
            getObjectHelper(node.findSchema().orElse(null)).ifPresent(content::add);
        }
        content.add(Box.createHorizontalGlue());
        mainEditor.revalidate();
        mainEditor.repaint();
    }

    private void buildChildren() {
        sync(jsonEditor, this, node, depth + 1, childEditors, childPanel);
        childPanel.setVisible(expanded && node.isObjectOrArray());
    }

    /**
     * Brings a list of child editors in line with a container's children: editors of kept nodes
     * are reused, new nodes get new editors, removed ones are destroyed; an "add" row ends the list
     * when the editor is not read-only.
     */
    static void sync(JsonEditor jsonEditor, NodeEditor parentEditor, DocumentNode container, int depth,
                     List<NodeEditor> editors, JPanel panel) {
        Map<DocumentNode, NodeEditor> existing = new IdentityHashMap<>();
        NodeEditor addRow = null;
        for (NodeEditor e : editors) {
            if (e.node == null) {
                addRow = e;
            } else {
                existing.put(e.node, e);
            }
        }
        List<NodeEditor> result = new ArrayList<>();
        if (container != null && container.isObjectOrArray()) {
            for (DocumentNode child : container.getChildList()) {
                NodeEditor editor = existing.remove(child);
                if (editor == null) {
                    editor = jsonEditor.newNodeEditor(depth, parentEditor, child);
                    editor.init();
                } else if (editor.keyEditor != null) {
                    editor.keyEditor.refresh();
                }
                result.add(editor);
            }
            if (!jsonEditor.isReadOnly()) {
                if (addRow == null) {
                    addRow = jsonEditor.newNodeEditor(depth, parentEditor, null);
                    addRow.init();
                }
                result.add(addRow);
                addRow = null;
            }
        }
        for (NodeEditor gone : existing.values()) {
            gone.destroy();
        }
        if (addRow != null) {
            addRow.destroy();
        }
        editors.clear();
        editors.addAll(result);
        panel.removeAll();
        for (NodeEditor e : result) {
            e.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(e);
        }
        panel.revalidate();
        panel.repaint();
    }

    private void onNodeEvent(PropertyChangeEvent e) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> onNodeEvent(e));
            return;
        }
        if (!initialized) {
            return;
        }
        String name = e.getPropertyName();
        if ("key".equals(name)) {
            // the row's helpers follow the schema at the node's new key
            buildRow();
        } else if ("children".equals(name) || ("valueJson".equals(name) && (shownType != node.getType() || node.isObjectOrArray()))) {
            if (shownType != node.getType()) {
                buildRow();
            } else if (valueEditor instanceof ValueEditor) {
                ((ValueEditor) valueEditor).refresh();
            }
            buildChildren();
            jsonEditor.reapplyFilter();
        }
    }

    // ---- expand, filter, commit ----

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        childPanel.setVisible(expanded && node != null && node.isObjectOrArray());
        revalidate();
    }

    /** Shows this row if its key passes the filter, an ancestor's did, or a descendant's does. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    boolean applyFilter(Filter filter, boolean ancestorMatched) {
        if (node == null) {
            setVisible(filter == null);
            return false;
        }
        boolean matched = filter == null || ancestorMatched || (node.getKeyAsString() != null && !filter.isValueFiltered(node.getKeyAsString()));
        boolean anyChild = false;
        for (NodeEditor child : childEditors) {
            anyChild |= child.applyFilter(filter, matched);
        }
        boolean visible = matched || anyChild;
        setVisible(visible);
        return visible;
    }

    /** Writes any text still being edited in this row and below to the nodes. */
    void commitEdits() {
        if (keyEditor != null) {
            keyEditor.commit();
        }
        if (valueEditor instanceof ValueEditor) {
            ((ValueEditor) valueEditor).commit();
        }
        for (NodeEditor child : new ArrayList<>(childEditors)) {
            child.commitEdits();
        }
    }

    // ---- context menu ----

    private void maybeShowPopup(MouseEvent e) {
        if (!e.isPopupTrigger() || node == null) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        initContextMenu(menu);
        addEditingItems(menu);
        if (menu.getComponentCount() > 0) {
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    private void addEditingItems(JPopupMenu menu) {
        if (!isMutable()) {
            return;
        }
        if (menu.getComponentCount() > 0) {
            menu.addSeparator();
        }
        JMenu typeMenu = new JMenu("Type");
        for (NodeType type : NodeType.values()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(type.name(), node.getType() == type);
            item.addActionListener(ev -> changeNodeType(type));
            typeMenu.add(item);
        }
        menu.add(typeMenu);

        JMenu insert = new JMenu("Insert");
        DocumentNode parent = node.getParent();
        if (node.isObjectOrArray()) {
            jsonEditor.configureInsertMenu(MenuLike.of(insert), node, node.getChildCount());
            menu.add(insert);
        } else if (parent != null) {
            jsonEditor.configureInsertMenu(MenuLike.of(insert), parent, parent.indexOf(node) + 1);
            menu.add(insert);
        }

        if (parent != null && getModel().isKeyEditable(node)) {
            menu.add(new AbstractAction("Delete") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    parent.removeChild(node);
                }
            });
        }
    }

    /**
     * The row itself: a gutter slot at the left edge, the key and value in the middle and a strip
     * of icons at the right. Fires "hover" (Boolean) as the pointer enters and leaves the row.
     */
    public class MainEditor extends JPanel {
        private final JPanel gutter = new JPanel(new BorderLayout());
        private final JPanel content = new JPanel();
        private final JPanel icons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        private boolean hover;

        MainEditor() {
            super(new BorderLayout());
            setOpaque(false);
            gutter.setOpaque(false);
            gutter.setPreferredSize(new java.awt.Dimension(20, 0));
            content.setLayout(new BoxLayout(content, BoxLayout.X_AXIS));
            content.setOpaque(false);
            icons.setOpaque(false);
            add(gutter, BorderLayout.WEST);
            add(content, BorderLayout.CENTER);
            add(icons, BorderLayout.EAST);
            addMouseListener(popupListener);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    setHover(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setHover(contains(SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), MainEditor.this)));
                }
            });
        }

        private void setHover(boolean hover) {
            boolean old = this.hover;
            this.hover = hover;
            firePropertyChange("hover", old, hover);
        }

        public void setGutterComponent(JComponent component) {
            gutter.removeAll();
            if (component != null) {
                gutter.add(component, BorderLayout.CENTER);
            }
            gutter.revalidate();
            gutter.repaint();
        }

        public void addIconComponent(JComponent component) {
            icons.add(component);
            icons.revalidate();
        }

        /** Ends editing in this row, writing typed text to the node. */
        public void blurEditor() {
            if (keyEditor != null) {
                keyEditor.commit();
            }
            if (valueEditor instanceof ValueEditor) {
                ((ValueEditor) valueEditor).commit();
            }
        }
    }
}
