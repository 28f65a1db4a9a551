package com.garvozo.perspective.gateway.assets.themes;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.assets.AssetMigrator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Turns legacy theme folders and css files into theme resources, skipping themes whose css all
 * matches the bundled known hashes.
 */
public class ThemeMigrator extends AssetMigrator {

    private static final Path OLD_ROOT = Path.of("data/modules/com.garvozo.perspective/themes");
    private static final LoggerEx LOG =
            PerspectiveModule.getLogger("AssetMigrator")
                             .createSubLogger("themes");

    public ThemeMigrator(PerspectiveContext perspectiveContext) {
        super(perspectiveContext, "themes");
    }

    @Override
    protected List<ChangeOperation> changeOperations() throws MigrationException {

        Map<String, String> digestHashes;
        // A missing digest is not an error here; every css file is then hashed from disk.
        try {
            digestHashes = readDigestFile();
        } catch (MigrationException e) {
            // no readable digest file: every theme file gets hashed directly
            digestHashes = Map.of();
        }

        Set<Map.Entry<String, String>> knownHashes;
        // The bundled digest lists hashes of the stock theme files; a theme whose css all appears
        // there is unchanged and not migrated.
        try (InputStream stream = ThemeMigrator.class.getResourceAsStream("digest.json")) {
            knownHashes = readDigest(stream).entrySet();
        } catch (IOException e) {
            throw new MigrationException("Unable to read known hashes", e);
        }

        try {
            return compute(assetPath, digestHashes, knownHashes)
                    .map(this::toResource)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .filter(it -> !ThemeManagerImpl.RESERVED_THEMES.contains(it.getResourceName()))
                    .map(it -> ChangeOperation.newCreateOp(LastModification.update(it, "8.3-migration")))
                    .map(ChangeOperation.class::cast)
                    .toList();
        } catch (IOException e) {
            throw new MigrationException("Unable to migrate themes", e);
        }
    }

    static Stream<ThemeInfo> compute(Path assetRoot,
                                     Map<String, String> digestHashes,
                                     Set<Map.Entry<String, String>> knownHashes) throws IOException {

        // Entries sharing a base name, such as "dark.css" and directory "dark", collapse to one;
        // a directory or css file wins over other files, between those whichever is listed first
        // is kept, and collectThemeInfo handles both layouts from either.
        return Files.list(assetRoot)
                    .collect(Collectors.toMap(f -> FilenameUtils.getBaseName(f.toString()), f -> f,
                        (a, b) -> Files.isDirectory(a) || FilenameUtils.isExtension(a.toString(), "css") ? a : b))
                    .values()
                    .stream()
                    .map(it -> collectThemeInfo(assetRoot, it, digestHashes, knownHashes))
                    .filter(Objects::nonNull);
    }

    /**
     * This holds the result of a single pass over the source material. Themes are built up iteratively: we try to
     * either scoop up single {@code .css} files, and see if there's matching directories, or if we see a directory,
     * we go look for a matching {@code .css} file. Then we collect the contents, emitting a {@link #themeFiles()} set.
     *
     * @param name             The name of the theme
     * @param hasEntry         if the theme has an explicit entrypoint file
     * @param hasPeerEntry     if the theme has an entrypoint file outside of the directory
     * @param hasPeerDirectory if the theme's entry is a single file with a dedicated directory
     * @param themeFiles       the set of files to migrate for the theme
     */
    record ThemeInfo(
            String name,
            boolean hasEntry,
            boolean hasPeerEntry,
            boolean hasPeerDirectory,
            Set<Path> themeFiles) {
    }

    /**
     * Returns null for non-css files and for directory themes with no altered css; a lone css file
     * always yields a theme.
     */
    private static ThemeInfo collectThemeInfo(Path assetRoot,
                                              Path rootFile,
                                              Map<String, String> digestHashes,
                                              Set<Map.Entry<String, String>> knownHashes) {
        Set<Path> themeFiles = new HashSet<>();
        String themeName = FilenameUtils.getBaseName(rootFile.toString());
        Path themeDirectory = null;
        boolean hasPeerDirectory = false;

        if (Files.isDirectory(rootFile)) {
            // this is a typical themes/theme/**/* layout
            themeDirectory = rootFile;
        } else {
            if (!FilenameUtils.isExtension(rootFile.toString(), "css")) {
                // not a directory, not a css file, we don't care
                return null;
            }
            Path peerFolder = getThemePeerDir(rootFile);
            if (Files.isDirectory(peerFolder)) {
                // we have a theme.css file, and theme/**/* files
                themeDirectory = peerFolder;
                hasPeerDirectory = true;
            }
        }

        if (themeDirectory != null) {
            // the theme's files are only migrated if any of its css files differs from the known hashes
            Path peerEntry = getPeerThemeEntry(themeDirectory);
            boolean anyAltered = Files.isRegularFile(peerEntry)
                    && isAlteredThemeFile(assetRoot, peerEntry, digestHashes, knownHashes);
            // One altered css file is enough to migrate every file in the theme directory,
            // including the directory itself and non-css files.
            try (Stream<Path> files = Files.walk(themeDirectory)) {
                anyAltered = anyAltered || files
                                     .filter(it -> FilenameUtils.isExtension(it.getFileName().toString(), "css"))
                                     .anyMatch(it -> isAlteredThemeFile(assetRoot, it, digestHashes, knownHashes));
            } catch (IOException e) {
                LOG.errorf("Failed to list files in directory %s", themeDirectory, e);
            }

            if (anyAltered) {
                try (Stream<Path> files = Files.walk(themeDirectory)) {
                    themeFiles.addAll(files.toList());
                } catch (IOException e) {
                    LOG.errorf("Failed to list files in directory %s", themeDirectory, e);
                }
                if (Files.isRegularFile(peerEntry)) {
                    themeFiles.add(peerEntry);
                }
            }

            // Also reached when listing failed, so an unreadable directory drops the theme.
            if (themeFiles.isEmpty()) {
                return null;
            }
        } else {
            // a lone css file: use the theme's directory path, which has no files of its own
            themeDirectory = createPeerThemeDir(assetRoot, themeName);
            themeFiles.add(rootFile);
        }

        // index.css is always added to the file set; toResource writes a placeholder for it when
        // the theme had none.
        Path defaultEntry = themeDirectory.resolve("index.css");
        // A sibling "<name>.css" beside the directory marks the theme public; lone css themes
        // always have one, since the path checked is the root file itself.
        boolean hasPeerEntry = Files.exists(getPeerThemeEntry(themeDirectory));

        boolean hasEntry = themeFiles.contains(defaultEntry);

        if (!hasEntry) {
            themeFiles.add(defaultEntry);
        }

        return new ThemeInfo(themeName, hasEntry, hasPeerEntry, hasPeerDirectory, themeFiles);
    }

    private static boolean isAlteredThemeFile(Path assetRoot,
                                              Path themeFile,
                                              Map<String, String> digestHashes,
                                              Set<Map.Entry<String, String>> knownHashes) {

        // Keys use the legacy data-relative path with forward slashes, so digests match on Windows
        // too, e.g. "data/modules/com.garvozo.perspective/themes/dark/index.css".
        String key = OLD_ROOT.resolve(assetRoot.relativize(themeFile)).toString().replace("\\", "/");
        String value = digestHashes.get(key);

        if (value == null) {
            // not in the digest file, so hash the file itself
            value = b64HashOf(themeFile);
        }

        // An unreadable file hashes to null and counts as altered, so it is migrated rather than
        // lost.
        return value == null || !knownHashes.contains(Map.entry(key, value));
    }

    private Optional<Resource> toResource(ThemeInfo info) {

        var theme = info.name;
        ResourceBuilder builder =
                Resource.newBuilder()
                        .setResourcePath(ThemeManagerImpl.RESOURCE_TYPE.subPath(theme))
                        .setApplicationScope(1)
                        .setResourceCollectionName("core");

        // isPrivate is true only when no peer css file exists next to the theme directory.
        ThemeManagerImpl.RESOURCE_TYPE_META.getCodec().encode(new ThemeConfig("index.css", !info.hasPeerEntry), builder);

        info.themeFiles.forEach(themeFile -> {
            // Data keys are relative to assetPath/<theme>; a peer css file outside that folder
            // relativizes to "../<name>.css".
            var relativizedAssetPath = assetPath.resolve(Path.of(theme)).relativize(themeFile).toString().replace("\\", "/");

            if (!info.hasEntry && relativizedAssetPath.equals("index.css")) {
                builder.putData(relativizedAssetPath, "// Default entry point for theme.  Add imports here.");

            } else if (Files.isRegularFile(themeFile)) {
                try (InputStream assetStream = Files.newInputStream(themeFile)) {
                    builder.putData(relativizedAssetPath, ImmutableBytes.fromStream(assetStream));
                } catch (Exception e) {
                    // A file that fails to read is logged and left out, but the resource is still
                    // built.
                    logger.errorf("Setup of theme file %s failed", themeFile.toString(), e);
                }
            }
        });

        return Optional.of(builder.build());
    }

    private static Path createPeerThemeDir(Path root, String name) {
        return root.resolve(name);
    }

    private static Path getThemePeerDir(Path themeCssFile) {
        return themeCssFile.getParent().resolve(FilenameUtils.getBaseName(themeCssFile.toString()));
    }

    private static Path getPeerThemeEntry(Path peerDirectory) {
        // For "themes/dark" this gives "themes/dark.css".
        return peerDirectory.getParent().resolve(peerDirectory.getFileName().toString().concat(".css"));
    }

    private static String b64HashOf(Path themeFile) {
        try (InputStream stream = Files.newInputStream(themeFile)) {
            // Hash format must match the digest entries: Base64 of the SHA-256 bytes.
            return Base64.encodeBytes(DigestUtils.sha256(stream));
        } catch (IOException e) {
            return null;
        }
    }
}
