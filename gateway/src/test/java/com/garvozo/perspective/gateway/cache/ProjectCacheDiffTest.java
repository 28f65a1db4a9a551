/*
 * Checks what the project cache sends a client that holds an earlier effective snapshot, over a
 * project loaded from an example folder on disk. The test takes a snapshot, then modifies, adds
 * and deletes resources. It asks the cache for the difference from that snapshot, for the whole
 * project when no snapshot is given, and for an unknown project name.
 */
package com.garvozo.perspective.gateway.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.project.ProjectFolder;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.config.PagesConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.gateway.messages.ProjectUpdateResponse;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a client holding an older project snapshot is sent, over the example project of the stand-in host.
 */
class ProjectCacheDiffTest {

    /**
     * Builds a view resource of the example project whose data file holds the given JSON.
     */
    private static ProjectResource view(String path, String json) {
        return ProjectResource.newBuilder().setProjectName("example")
            .setResourcePath(new ResourcePath(ViewConfig.RESOURCE_TYPE, path))
            .putData(ViewConfig.RESOURCE_FILENAME, json).build();
    }

    @Test
    void anOldSnapshotGetsTheChangesAndNoSnapshotGetsTheWholeProject(@TempDir Path data) throws Exception {
        ProjectManager projects = new ProjectManager();
        RuntimeProject project = new RuntimeProject("example");
        ProjectFolder.read(Paths.get("../stubs/projects/example").toAbsolutePath().normalize()).forEach(project::createResource);
        projects.putProject(project);
        // The instance initializer of this anonymous subclass sets the inherited projectManager
        // field, so the gateway serves the manager built above.
        IgnitionGateway gateway = new IgnitionGateway(data.toFile()) {
            {
                projectManager = projects;
            }
        };
        PerspectiveProjectCacheImpl cache = new PerspectiveProjectCacheImpl(gateway, new ComponentRegistry());
        cache.startup();
        try {
            // Taken before the edits, so the diff covers the three changes below.
            RuntimeProject.EffectiveProjectSnapshot old = project.getEffectiveSnapshot();
            project.modifyResource(view("Main", "{\"root\":{\"type\":\"ia.container.flex\"},\"custom\":{\"note\":\"new\"}}"));
            project.createResource(view("Broken", "[]"));
            project.deleteResource(new ResourcePath(PagesConfig.RESOURCE_TYPE, ""));

            ProjectUpdateResponse changes = cache.getDiff("example", old).orElseThrow();
            // The response carries the current snapshot and, being a diff, leaves the full project
            // null.
            assertEquals(project.getEffectiveSnapshot(), changes.snapshot);
            assertNull(changes.project);
            assertEquals("new", changes.diff.views.get("Main").custom.get("note").getAsString());
            // a view that no longer parses is sent as deleted; a deleted page config as the default one
            assertEquals(List.of("Broken"), changes.diff.deletedViews);
            assertTrue(changes.diff.pageConfig.pages.isEmpty());
            // Session props were not touched, so that part of the diff stays null.
            assertNull(changes.diff.sessionProps);

            // A null snapshot gets the whole project and no diff.
            ProjectUpdateResponse whole = cache.getDiff("example", null).orElseThrow();
            assertNull(whole.diff);
            assertNotNull(whole.project.views.get("Main"));
            // An unknown project name gives an empty Optional rather than an exception.
            assertEquals(Optional.empty(), cache.getDiff("other", old));
        } finally {
            // Runs in finally so the started cache is shut down even when an assertion fails.
            cache.shutdown();
        }
    }
}
