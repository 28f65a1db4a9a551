/*
 * Migrates theme assets from an on-disk asset folder into "core" theme resources, one create
 * operation per theme. changeOperations loads recorded hashes (or none) and stock hashes from
 * digest.json. compute groups folder entries by base name, and collectThemeInfo decides per theme
 * which files to carry over, using isAlteredThemeFile to skip folders whose css still matches
 * stock. toResource packs each ThemeInfo into a resource whose entry point is index.css, taken
 * from the folder, from the sibling css file, or written as a placeholder. Reserved theme names
 * are dropped before the operations are built.
 */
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

public class ThemeMigrator extends AssetMigrator {

    /**
     * Prefix that recorded and stock hashes are keyed under; isAlteredThemeFile maps each file's
     * path relative to the asset root onto it.
     */
    private static final Path OLD_ROOT = Path.of("data/modules/com.garvozo.perspective/themes");

    private static final LoggerEx LOG = PerspectiveModule.getLogger("AssetMigrator").createSubLogger("themes");

    public ThemeMigrator(PerspectiveContext perspectiveContext) {
        super(perspectiveContext, "themes");
    }

    @Override
    protected List<ChangeOperation> changeOperations() throws MigrationException {
        // Recorded hashes are optional: if they can't be read, the map is empty and every hash is
        // computed from the file instead.
        Map<String, String> digestHashes;
        try {
            digestHashes = readDigestFile();
        } catch (MigrationException migrationException) {
            digestHashes = Map.of();
        }

        Set<Map.Entry<String, String>> knownHashes;
        // Stock hashes are required, so a read failure aborts the migration. They are kept as
        // key/value pairs so a lookup must match both path and hash.
        try (InputStream stream = ThemeMigrator.class.getResourceAsStream("digest.json")) {
            knownHashes = readDigest(stream).entrySet();
        } catch (IOException e) {
            throw new MigrationException("Unable to read known hashes", e);
        }

        // An IOException from listing the asset folder fails the migration here, while per-file
        // read errors inside toResource are only logged.
        try {
            return compute(assetPath, digestHashes, knownHashes)
                .map(this::toResource)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(it -> !ThemeManagerImpl.RESERVED_THEMES.contains(it.getResourceName()))
                .map(it -> LastModification.update(it, "8.3-migration"))
                .map(ChangeOperation::newCreateOp)
                .map(ChangeOperation.class::cast)
                .toList();
        } catch (IOException e) {
            throw new MigrationException("Unable to migrate themes", e);
        }
    }

    /**
     * Yields one ThemeInfo per theme with something to migrate; entries that are neither a folder
     * nor css, and unaltered folders, give null and are dropped.
     */
    static Stream<ThemeInfo> compute(Path assetRoot, Map<String, String> digestHashes, Set<Map.Entry<String, String>> knownHashes)
        throws IOException {
        // Entries are keyed by base name, so "dark.css" and the folder "dark" collapse into one
        // entry. A directory or css file wins over other files; between those the first one listed
        // wins, and collectThemeInfo then finds its peer either way.
        return Files.list(assetRoot)
            // Simple exclusion strategy.  Could explicitly exclude.git and .CHANGELOG.json if needed.
            .filter(path -> !path.getFileName().toString().startsWith("."))
            .collect(Collectors.toMap(f -> FilenameUtils.getBaseName(f.toString()), f -> f,
                (a, b) -> Files.isDirectory(a) || FilenameUtils.isExtension(a.toString(), "css") ? a : b)).values()
            .stream()
            .map(it -> collectThemeInfo(assetRoot, it, digestHashes, knownHashes))
            .filter(Objects::nonNull);

    }

    /**
     * hasEntry says the theme folder holds its own index.css, hasPeerEntry that a sibling
     * "<name>.css" exists, and themeFiles holds the walked folder paths (when copied) plus the
     * index.css path.
     */
    record ThemeInfo(
        String name,
        boolean hasEntry,
        boolean hasPeerEntry,
        boolean hasPeerDirectory,
        Set<Path> themeFiles
    ) {}

    /**
     * Picks the theme folder: the entry itself if it is a directory, else the same-named sibling
     * folder of a css file. Example: for "dark.css" next to "dark/", themeDirectory is "dark" and
     * hasPeerDirectory is true.
     */
    private static ThemeInfo collectThemeInfo(
        Path assetRoot,
        Path rootFile,
        Map<String, String> digestHashes,
        Set<Map.Entry<String, String>> knownHashes
    ) {
        Set<Path> themeFiles = new HashSet<>();
        String themeName = FilenameUtils.getBaseName(rootFile.toString());
        Path themeDirectory = null;
        boolean hasPeerDirectory = false;
        if (Files.isDirectory(rootFile)) {
            themeDirectory = rootFile;
        } else if (!FilenameUtils.isExtension(rootFile.toString(), "css")) {
            // A file that is neither css nor a directory is not a theme.
            return null;
        } else {
            var peerFolder = getThemePeerDir(rootFile);
            if (Files.isDirectory(peerFolder)) {
                themeDirectory = peerFolder;
                hasPeerDirectory = true;
            }
        }

        if (themeDirectory != null) {
            // If the peer css file or any css file under the directory differs from its stock
            // hash, the whole directory is copied. A walk failure is logged and counts as
            // unaltered.
            Path peerEntry = getPeerThemeEntry(themeDirectory);
            // Example: if sibling "dark.css" differs from stock, anyAltered is already true and
            // the css scan of the walk is skipped by short-circuit.
            boolean anyAltered = Files.isRegularFile(peerEntry)
                && isAlteredThemeFile(assetRoot, peerEntry, digestHashes, knownHashes);
            try (Stream<Path> files = Files.walk(themeDirectory)) {
                anyAltered = anyAltered || files.filter(it -> FilenameUtils.isExtension(it.getFileName().toString(), "css"))
                    .anyMatch(it -> isAlteredThemeFile(assetRoot, it, digestHashes, knownHashes));
            } catch (IOException e) {
                LOG.errorf("Failed to list files in directory %s", themeDirectory, e);
            }

            // An altered theme is copied with every walked path, including the folder itself and
            // non-css files; toResource later keeps regular files only.
            if (anyAltered) {
                try (Stream<Path> files = Files.walk(themeDirectory)) {
                    themeFiles.addAll(files.toList());
                } catch (IOException e) {
                    LOG.errorf("Failed to list files in directory %s", themeDirectory, e);
                }
            }

            // An unaltered folder, or one whose second walk failed, produces no theme.
            if (themeFiles.isEmpty()) {
                return null;
            }
        } else {
            // A lone css file has no folder and is migrated without a hash check; this path only
            // names where index.css would sit, so hasPeerEntry below finds the css file itself.
            themeDirectory = createPeerThemeDir(assetRoot, themeName);
        }

        Path defaultEntry = themeDirectory.resolve("index.css");

        boolean hasPeerEntry = Files.exists(getPeerThemeEntry(themeDirectory));
        boolean hasEntry = themeFiles.contains(defaultEntry);
        // The index.css path is added even when absent so themeFiles always names the entry point;
        // toResource then supplies its content itself.
        if (!hasEntry) {
            themeFiles.add(defaultEntry);
        }

        return new ThemeInfo(themeName, hasEntry, hasPeerEntry, hasPeerDirectory, themeFiles);
    }

    /**
     * Reports whether a theme file differs from stock. Example: assetRoot/dark/index.css becomes
     * key "data/modules/com.garvozo.perspective/themes/dark/index.css", and its recorded or
     * freshly computed hash must pair with that key in the stock set, else the file counts as
     * altered.
     */
    private static boolean isAlteredThemeFile(
        Path assetRoot,
        Path themeFile,
        Map<String, String> digestHashes,
        Set<Map.Entry<String, String>> knownHashes
    ) {
        // Map from old relative to old resource path
        String key = OLD_ROOT.resolve(assetRoot.relativize(themeFile)).toString().replace("\\", "/");

        String value = digestHashes.get(key);

        // Files missing from the recorded hashes are hashed now with SHA-256 and Base64-encoded.
        if (value == null) {
            // revert to computing if needed
            value = b64HashOf(themeFile);
        }

        // An unreadable file (null hash) and any file not listed in stock both count as altered.
        return value == null || !knownHashes.contains(Map.entry(key, value));
    }

    /**
     * Only resolves a path under the root; nothing is created on disk.
     */
    private static Path createPeerThemeDir(Path root, String name) {
        return root.resolve(name);
    }

    // shim: returns the directory that matches the current theme's filename without the ".css" extension
    private static Path getThemePeerDir(Path themeCssFile) {
        return themeCssFile.getParent().resolve(FilenameUtils.getBaseName(themeCssFile.toString()));
    }

    // shim: returns the css definition file that houses the theme
    private static Path getPeerThemeEntry(Path peerDirectory) {
        // Example: the folder ".../themes/dark" gives the sibling ".../themes/dark.css".
        return peerDirectory.getParent().resolve(peerDirectory.getFileName().toString().concat(".css"));
    }

    /**
     * Returns null instead of throwing on read errors, which isAlteredThemeFile treats as altered.
     */
    private static String b64HashOf(Path themeFile) {
        try (InputStream stream = Files.newInputStream(themeFile)) {
            return Base64.encodeBytes(DigestUtils.sha256(stream));
        } catch (IOException e) {
            return null;
        }

    }

    /**
     * Stores each file under its path relative to the theme folder, with forward slashes. A file
     * that fails to read is logged and left out, and the resource is still returned.
     */
    private Optional<Resource> toResource(ThemeInfo info) {
        String theme = info.name;
        Path themeBaseDir = assetPath.resolve(Path.of(theme));
        ResourceBuilder builder = Resource.newBuilder()
            .setResourcePath(ThemeManagerImpl.RESOURCE_TYPE.subPath(theme))
            .setApplicationScope(1)
            .setResourceCollectionName("core");


        var entryPointConfig = new ThemeConfig("index.css", !info.hasPeerEntry);
        ThemeManagerImpl.RESOURCE_TYPE_META.getCodec().encode(entryPointConfig, builder);
        // Without its own index.css, the entry comes from the sibling css file when there is one,
        // otherwise from a placeholder comment.
        if (!info.hasEntry) {
            if (info.hasPeerEntry) {
                Path peerEntryPath = assetPath.resolve(Path.of(theme + ".css"));
                try (InputStream assetStream = Files.newInputStream(peerEntryPath)) {
                    builder.putData("index.css", ImmutableBytes.fromStream(assetStream));
                } catch (Exception e) {
                    logger.errorf("Setup of theme file %s failed", peerEntryPath.toString(), e);
                }
            } else {
                builder.putData("index.css", "// Default entry point for theme.  Add imports here.");
            }
        }

        // Regular files only, so the folder itself and an index.css path that does not exist on
        // disk are dropped.
        info.themeFiles.stream().filter(Files::isRegularFile).forEach(themeFile -> {
            String relativizedAssetPath = themeBaseDir.relativize(themeFile).toString().replace("\\", "/");
            // Keeps the entry set above from being replaced; when hasEntry is true the folder's
            // own index.css is copied here instead.
            if (!info.hasEntry && "index.css".equals(relativizedAssetPath)) {
                return;
            }
            try (InputStream assetStream = Files.newInputStream(themeFile)) {
                builder.putData(relativizedAssetPath, ImmutableBytes.fromStream(assetStream));
            } catch (Exception e) {
                logger.errorf("Setup of theme file %s failed", themeFile.toString(), e);
            }
        });

        return Optional.of(builder.build());
    }
}
