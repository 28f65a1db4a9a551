// Stand-in host's reader and writer of a project folder on disk (the host platform keeps projects elsewhere; not in the repository).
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
 * holds files is one resource, its files are the resource's data keys; a folder below a type that holds no files is
 * a folder resource.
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
            if (rel.getNameCount() < 2 || (files.isEmpty() && rel.getNameCount() == 2)) {
                continue;
            }
            ResourceType type = new ResourceType(rel.getName(0).toString(), rel.getName(1).toString());
            String folderPath = rel.getNameCount() > 2
                ? rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/')
                : "";
            ProjectResource.Builder builder = ProjectResource.newBuilder()
                .setProjectName(projectName)
                .setResourcePath(new ResourcePath(type, folderPath))
                .setFolder(files.isEmpty());
            for (Path file : files) {
                builder.putData(file.getFileName().toString(), Files.readAllBytes(file));
            }
            resources.add(builder.build());
        }
        return resources;
    }

    /** Writes the resource where read() finds it: its data keys as the files of its folder, and no other files. */
    public static void write(Path projectDir, ProjectResource resource) throws IOException {
        Path dir = folderOf(projectDir, resource.getResourcePath());
        Files.createDirectories(dir);
        try (Stream<Path> list = Files.list(dir)) {
            for (Path file : list.filter(Files::isRegularFile).collect(Collectors.toList())) {
                if (!resource.getDataKeys().contains(file.getFileName().toString())) {
                    Files.delete(file);
                }
            }
        }
        for (String key : resource.getDataKeys()) {
            Files.write(dir.resolve(key), resource.getData(key));
        }
    }

    /**
     * Removes what write() made for the resource: the files of its data keys, then its folder when nothing is left in
     * it (a type's own folder stays).
     */
    public static void remove(Path projectDir, ProjectResource resource) throws IOException {
        Path dir = folderOf(projectDir, resource.getResourcePath());
        for (String key : resource.getDataKeys()) {
            Files.deleteIfExists(dir.resolve(key));
        }
        if (resource.getResourcePath().getFolderPath().isEmpty() || !Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> list = Files.list(dir)) {
            if (list.findAny().isEmpty()) {
                Files.delete(dir);
            }
        }
    }

    private static Path folderOf(Path projectDir, ResourcePath path) {
        Path dir = projectDir.resolve(path.getResourceType().getModuleId()).resolve(path.getResourceType().getTypeId());
        return path.getFolderPath().isEmpty() ? dir : dir.resolve(path.getFolderPath());
    }
}
