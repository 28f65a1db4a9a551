// Stand-in for the host platform's com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor (not in the repository).
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionException;

import javax.swing.JPanel;

/**
 * The editor of one resource, shown as a tab of its workspace: it reads the resource from the project
 * when opened and writes it back on commit.
 */
public abstract class ResourceEditor<T> extends JPanel {
    protected final LoggerEx log = LoggerEx.newBuilder().build(getClass());
    protected final TabbedResourceWorkspace workspace;
    protected final ResourcePath resourcePath;
    private T resource;
    private boolean committing;
    /** A change of the resource made elsewhere (a find/replace, a paste) is read into the open editor. */
    private final ProjectResourceListener changes = new ProjectResourceListener() {
        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> modified) {
            if (!committing && modified.stream().anyMatch(c -> resourcePath.equals(c.getResourceId().getResourcePath()))) {
                load();
                revalidate();
                repaint();
            }
        }
    };

    /** Reads the resource and builds the editor (load) before the subclass's constructor body runs. */
    protected ResourceEditor(TabbedResourceWorkspace workspace, ResourcePath resourcePath) {
        this.workspace = workspace;
        this.resourcePath = resourcePath;
        load();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        workspace.getContext().getProject().addProjectResourceListener(changes);
    }

    @Override
    public void removeNotify() {
        workspace.getContext().getProject().removeProjectResourceListener(changes);
        super.removeNotify();
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public TabbedResourceWorkspace getWorkspace() {
        return workspace;
    }

    /** The resource as last read or committed. */
    protected T getResource() {
        return resource;
    }

    /** Reads the resource from the project and builds the editor's contents from it. */
    public void load() {
        DesignableProject project = workspace.getContext().getProject();
        ProjectResource projectResource = project == null ? null : project.getResource(resourcePath).orElse(null);
        try {
            resource = projectResource == null ? null : deserialize(projectResource);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read resource " + resourcePath, e);
        }
        init(resource);
    }

    protected abstract T deserialize(ProjectResource resource) throws Exception;

    protected abstract void serializeResource(ProjectResourceBuilder builder, T object) throws Exception;

    protected abstract void init(T object);

    protected abstract T getObjectForSave() throws Exception;

    /** When true, a commit of an object equal to the last one read or committed writes nothing. */
    protected boolean isOptimizeCommits() {
        return false;
    }

    protected void onCommitFailed(Exception ex) {
    }

    /** Writes the editor's current object into the project. */
    public void commit() {
        try {
            T object = getObjectForSave();
            if (isOptimizeCommits() && Objects.equals(object, resource)) {
                return;
            }
            committing = true;
            workspace.getContext().getProject().createOrModify(resourcePath, builder -> {
                try {
                    serializeResource(new ProjectResourceBuilder(builder), object);
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            });
            resource = object;
        } catch (CompletionException e) {
            onCommitFailed(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
        } catch (Exception e) {
            onCommitFailed(e);
        } finally {
            committing = false;
        }
    }

    public void refresh() {
    }

    public void notifyActivated() {
    }

    public void notifyDeactivated() {
    }

    public EditActionHandler getEditActionHandler() {
        return null;
    }
}
