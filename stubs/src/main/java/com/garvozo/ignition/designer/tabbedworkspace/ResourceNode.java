// Stand-in for the host platform's com.garvozo.ignition.designer.tabbedworkspace.ResourceNode (not in the repository).
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;

import java.awt.image.BufferedImage;

/** One resource of a tabbed workspace in the project browser; it opens the resource's editor and hears when it opens or closes. */
public abstract class ResourceNode extends AbstractResourceNavTreeNode {
    protected final com.garvozo.ignition.common.util.LoggerEx log =
        com.garvozo.ignition.common.util.LoggerEx.newBuilder().build(getClass());
    protected final TabbedResourceWorkspace workspace;
    private BufferedImage thumbnail;

    private final TabbedWorkspaceListener editorListener = new TabbedWorkspaceListener() {
        @Override
        public void editorOpened(ResourceEditor<?> editor) {
            if (resourcePath.equals(editor.getResourcePath())) {
                if (getOpenIcon() != null) {
                    setIcon(getOpenIcon());
                }
                onEditorOpened(editor);
            }
        }

        @Override
        public void editorClosed(ResourceEditor<?> editor) {
            if (resourcePath.equals(editor.getResourcePath())) {
                if (getClosedIcon() != null) {
                    setIcon(getClosedIcon());
                }
                onEditorClosed(editor);
            }
        }
    };

    protected ResourceNode(DesignerContext context, TabbedResourceWorkspace workspace, ProjectResource resource) {
        super(context, resource.getResourcePath());
        this.workspace = workspace;
        setText(resource.getResourceName());
        if (workspace.getDescriptor() != null) {
            setIcon(workspace.getDescriptor().getIcon());
        }
        workspace.addTabbedWorkspaceListener(editorListener);
    }

    @Override
    protected void open() {
        workspace.open(resourcePath);
    }

    @Override
    protected boolean isOpen() {
        return workspace.isOpen(resourcePath);
    }

    /** The icon while the resource's editor is open; null keeps the icon as it is. */
    protected javax.swing.Icon getOpenIcon() {
        return null;
    }

    /** The icon while the resource's editor is closed; null keeps the icon as it is. */
    protected javax.swing.Icon getClosedIcon() {
        return null;
    }

    protected void onEditorOpened(ResourceEditor resourceEditor) {
    }

    protected void onEditorClosed(ResourceEditor editor) {
    }

    /** The picture of the resource shown with its tooltip. */
    public void setThumbnail(BufferedImage thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    protected void uninstall() {
        workspace.removeTabbedWorkspaceListener(editorListener);
        super.uninstall();
    }
}
