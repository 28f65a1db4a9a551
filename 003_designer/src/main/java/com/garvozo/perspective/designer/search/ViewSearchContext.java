/*
 * Shared state for one find/replace run over views. It caches each view's parsed config, so search
 * objects and their edit handlers all work on the same instance. It formats the "views/..."
 * location strings and opens local views in the workspace. It also batches saves through a
 * debounce on the event thread. Edits mark a view dirty, and the dirty views are written back as
 * JSON only after a quiet interval with no further notifications.
 */
package com.garvozo.perspective.designer.search;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewSearchContext {

    private final DesignerContext context;
    private final ViewWorkspace workspace;

    /**
     * Cache of parsed views keyed by resource path. Entries are added by `getView` and never
     * removed, so later loads of a path return the first parsed instance.
     */
    private final Map<ResourcePath, ViewConfig> views = new HashMap<>();
    /**
     * Guards the cache, the dirty set and `scheduledTask` across the search thread and the event
     * thread.
     */
    private final Object updateLock = new Object();
    private final Set<ResourcePath> dirtyViews = new HashSet<>();
    /**
     * Non-null while a save is pending. At most one `UpdateTask` is scheduled at a time.
     */
    private UpdateTask scheduledTask = null;

    public ViewSearchContext(DesignerContext context) {
        this.context = context;
        this.workspace = DesignerHook.get(context).getWorkspace();
    }

    public DesignerContext getContext() {
        return context;
    }

    public ViewWorkspace getWorkspace() {
        return workspace;
    }

    public String getComponentLocation(ResourcePath viewPath, StringPath componentPath) {
        // Produces "views/<folder path>" for the view itself, and appends "/<component path>" for
        // anything below the root component.
        String view = "views/" + viewPath.getFolderPath();

        if (componentPath.isRoot())
            return view;

        return view + "/" + componentPath;
    }

    public ViewConfig getView(ResourcePath path) {
        synchronized (updateLock) {
            if (views.containsKey(path))
                return views.get(path);

            // A view that is open in the workspace is committed before its resource is read, so
            // the config parsed below comes from the project after that commit.
            if (workspace.isOpen(path)) {
                workspace.commit(path);
            }

            // A path with no project resource throws `IllegalArgumentException` and nothing is
            // cached.
            ProjectResource resource = context.getProject().getResource(path)
                .orElseThrow(IllegalArgumentException::new);

            ViewConfig viewConfig = ViewConfig.fromProjectResource(resource, ViewWorkspace.GSON);

            views.put(path, viewConfig);

            return viewConfig;
        }
    }

    public boolean isLocal(ResourcePath path) {
        return context.getProject().isLocal(path);
    }

    public void open(ResourcePath path) {
        // Views that are not local are never opened, so locating a match in one does nothing.
        if (isLocal(path)) {
            workspace.open(path);
        }
    }

    public void notifyViewUpdated(ResourcePath path) {
        // Non-local views are never marked dirty, so edits made to their cached configs are not
        // saved.
        if (!context.getProject().isLocal(path))
            return;

        synchronized (updateLock) {
            dirtyViews.add(path);

            if (scheduledTask != null) {
                // A save is already queued, so it is pushed back rather than a second task being
                // queued. With notifications at 0 and 500, the task runs at 1000, sees the flag,
                // and reschedules. It then saves at about 2000.
                scheduledTask.extend = true;
            } else {
                scheduledTask = new UpdateTask();
                // Starts the debounce with a delay of 1000 on the event thread.
                EDTUtil.invokeLater(scheduledTask, 1000);
            }
        }
    }

    private class UpdateTask implements Runnable {

        boolean extend = false;

        @Override
        public void run() {
            synchronized (updateLock) {
                if (extend) {
                    extend = false;
                    // Re-queues the same instance with the same delay, so `scheduledTask` still
                    // points at it and further notifications keep extending it.
                    EDTUtil.invokeLater(this, 1000);
                } else {
                    // Cleared before saving, so a notification that arrives after this lock is
                    // released schedules a fresh task.
                    scheduledTask = null;
                    serializeDirtyViews();
                }
            }
        }

        private void serializeDirtyViews() {
            // Runs inside the lock taken by `run`, so no path can be added while the set is
            // iterated. Each dirty path was cached by `getView` before any edit handler could mark
            // it.
            for (ResourcePath path : dirtyViews) {
                ViewConfig viewConfig = views.get(path);
                assert viewConfig != null;

                // The whole cached config is serialized and replaces the view's `view.json`, so
                // every edit made since the last save goes out in one write.
                String json = ViewWorkspace.GSON.toJson(viewConfig);

                try {
                    context.getProject().modifyResource(
                        path, resource -> resource.putData("view.json", json));
                } catch (ResourceNotFoundException ignored) {
                    // the resource no longer exists; skip it
                }
            }
            // Cleared even when some resources were missing, so a deleted view is not retried.
            dirtyViews.clear();
        }
    }

}
