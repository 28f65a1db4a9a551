// Stand-in host's reader of a project folder on disk (the host platform keeps projects elsewhere; not in the repository).
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads a project folder laid out as {@code <module id>/<resource type id>/<folder path>/<file>}: each folder that
 * holds files is one resource, its files are the resource's data keys.
 */
public final class ProjectFolder {

    private ProjectFolder() {
    }

    public static List<ProjectResource> read(Path projectDir) throws IOException {
        String projectName = projectDir.getFileName().toString();
        List<Path> dirs;
        try (Stream<Path> walk = Files.walk(projectDir)) {
            dirs = walk.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
        List<ProjectResource> resources = new ArrayList<>();
        for (Path dir : dirs) {
            Path rel = projectDir.relativize(dir);
            List<Path> files;
            try (Stream<Path> list = Files.list(dir)) {
                files = list.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            if (rel.getNameCount() < 2 || files.isEmpty()) {
                continue;
            }
            ResourceType type = new ResourceType(rel.getName(0).toString(), rel.getName(1).toString());
            String folderPath = rel.getNameCount() > 2
                ? rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/')
                : "";
            ProjectResource.Builder builder = ProjectResource.newBuilder()
                .setProjectName(projectName)
                .setResourcePath(new ResourcePath(type, folderPath));
            for (Path file : files) {
                builder.putData(file.getFileName().toString(), Files.readAllBytes(file));
            }
            resources.add(builder.build());
        }
        return resources;
    }
}
