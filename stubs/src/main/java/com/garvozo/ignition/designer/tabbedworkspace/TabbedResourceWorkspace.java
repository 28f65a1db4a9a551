// Stand-in for the host platform's com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace (not in the repository).
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A workspace that shows one tab per open resource editor; editors are made by the subclass and keyed
 * by resource path.
 */
public abstract class TabbedResourceWorkspace extends JideTabbedPane implements ResourceWorkspace {
    protected final DesignerContext context;
    protected final ResourceDescriptor descriptor;
    protected final Map<ResourcePath, ResourceEditor<?>> editors = new LinkedHashMap<>();
    private final List<TabbedWorkspaceListener> listeners = new CopyOnWriteArrayList<>();
    private AbstractNavTreeNode rootNode;
    private ResourceEditor<?> selectedEditor;

    protected TabbedResourceWorkspace(DesignerContext context, ResourceDescriptor descriptor) {
        this.context = context;
        this.descriptor = descriptor;
        addChangeListener(e -> onSelectionChanged());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int index = indexAtLocation(e.getX(), e.getY());
                if (index >= 0 && SwingUtilities.isRightMouseButton(e)) {
                    Component tab = getComponentAt(index);
                    JPopupMenu menu = getTabPopupMenu(tab instanceof ResourceEditor ? (ResourceEditor<?>) tab : null);
                    if (menu != null) {
                        menu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
        });
    }

    public DesignerContext getContext() {
        return context;
    }

    public ResourceDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public JComponent getWorkspace() {
        return this;
    }

    protected abstract ResourceEditor newResourceEditor(ResourcePath resourcePath);

    protected Optional<JComponent> createWorkspaceHomeTab() {
        return Optional.empty();
    }

    protected MutableNavTreeNode getNavTreeNodeParent() {
        return null;
    }

    protected AbstractNavTreeNode createRootNavTreeNode() {
        return null;
    }

    /** The workspace's node in the project browser, made (and hung under its parent) on first use. */
    public AbstractNavTreeNode getRootNode() {
        if (rootNode == null) {
            rootNode = createRootNavTreeNode();
            MutableNavTreeNode parent = getNavTreeNodeParent();
            if (rootNode != null && parent != null) {
                parent.addChild(rootNode);
            }
        }
        return rootNode;
    }

    public void addNewResourceActions(ResourceFolderNode folder, JPopupMenu menu) {
    }

    public void addTabbedWorkspaceListener(TabbedWorkspaceListener listener) {
        listeners.add(listener);
    }

    public void removeTabbedWorkspaceListener(TabbedWorkspaceListener listener) {
        listeners.remove(listener);
    }

    public boolean isOpen(ResourcePath path) {
        return editors.containsKey(path);
    }

    @SuppressWarnings("rawtypes")
    public Optional<ResourceEditor> findEditor(ResourcePath path) {
        return Optional.ofNullable(editors.get(path));
    }

    public List<ResourceEditor<?>> getEditors() {
        return new ArrayList<>(editors.values());
    }

    public ResourceEditor<?> getSelectedEditor() {
        return getSelectedComponent() instanceof ResourceEditor ? (ResourceEditor<?>) getSelectedComponent() : null;
    }

    /** Opens (or brings forward) the editor of the resource. */
    public void open(ResourcePath path) {
        ResourceEditor<?> editor = editors.get(path);
        if (editor == null) {
            editor = newResourceEditor(path);
            editors.put(path, editor);
            addTab(path.getName().isEmpty() ? path.getResourceType().getTypeId() : path.getName(), descriptor == null ? null : descriptor.getOpenIcon(), editor);
            for (TabbedWorkspaceListener l : listeners) {
                l.editorOpened(editor);
            }
        }
        setSelectedComponent(editor);
    }

    public void close(ResourcePath path) {
        close(path, true);
    }

    /** Closes the editor of the resource, committing it first when asked to. */
    public void close(ResourcePath path, boolean commit) {
        ResourceEditor<?> editor = editors.get(path);
        if (editor == null) {
            return;
        }
        for (TabbedWorkspaceListener l : listeners) {
            l.editorWillClose(editor);
        }
        if (commit) {
            editor.commit();
        }
        editors.remove(path);
        remove(editor);
        if (selectedEditor == editor) {
            selectedEditor = null;
        }
        for (TabbedWorkspaceListener l : listeners) {
            l.editorClosed(editor);
        }
    }

    public void commit(ResourcePath path) {
        findEditor(path).ifPresent(ResourceEditor::commit);
    }

    public void commitAll() {
        getEditors().forEach(ResourceEditor::commit);
    }

    /** The menu shown for a tab: close that editor, or close all of them. */
    protected JPopupMenu getTabPopupMenu(ResourceEditor resourceEditor) {
        JPopupMenu menu = new JPopupMenu();
        if (resourceEditor != null) {
            menu.add(new AbstractAction("Close") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    close(resourceEditor.getResourcePath());
                }
            });
        }
        menu.add(new AbstractAction("Close All") {
            @Override
            public void actionPerformed(ActionEvent e) {
                getEditors().forEach(ed -> close(ed.getResourcePath()));
            }
        });
        return menu;
    }

    /** Tells the listeners which editor is selected now; activating it is the listeners' part. */
    private void onSelectionChanged() {
        ResourceEditor<?> now = getSelectedEditor();
        if (now == selectedEditor) {
            return;
        }
        selectedEditor = now;
        if (now == null && descriptor != null) {
            // a tab with no editor (the home tab) edits the workspace's resource type: undo acts there
            UndoManager.getInstance().setSelectedContext(descriptor.getResourceType());
        }
        for (TabbedWorkspaceListener l : listeners) {
            l.editorSelected(now);
        }
    }
}
