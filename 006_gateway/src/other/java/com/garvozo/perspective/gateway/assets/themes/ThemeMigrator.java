/*
 * Migrates theme stylesheets from the asset directory into theme resources, but only for themes
 * whose CSS differs from the hashes bundled in digest.json. Per-file hashes come from a digest
 * file when it can be read; otherwise each file's contents are hashed. For each top-level CSS
 * file, compute and collectThemeInfo check the theme file and every CSS file under its peer
 * directory of the same name. Any altered theme becomes one create operation: a resource holding a
 * ThemeConfig plus the bytes of the theme file and all its peer CSS files.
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
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;

public class ThemeMigrator extends AssetMigrator {

    private static final Path OLD_ROOT = Path.of("data/modules/com.garvozo.perspective/themes");
    private static final LoggerEx LOG = PerspectiveModule.getLogger("AssetMigrator").createSubLogger("themes");

    public ThemeMigrator(PerspectiveContext perspectiveContext) {
        super(perspectiveContext, "themes");
    }
    
    @Override
    protected List<ChangeOperation> changeOperations() throws MigrationException {
        Map<String, String> digestHashes;
        try {
            // If the digest file cannot be read, the map is empty, so every file is judged by
            // hashing its current contents.
            digestHashes = readDigestFile();
        } catch (MigrationException e) {
            digestHashes = Map.of();
        }

        Set<Map.Entry<String, String>> knownHashes;
        // The known hashes are loaded from the classpath beside this class. Failing to read them
        // aborts the whole migration.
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
                .map(it -> ChangeOperation.newCreateOp(LastModification.update(it, "8.3-migration")))
                .map(ChangeOperation.class::cast)
                .toList();
        } catch (IOException e) {
            throw new MigrationException("Unable to migrate fonts", e);
        }
    }

    /**
     * Files.list is not recursive, so only CSS files directly in the asset root count as themes.
     * Their peer directories are searched later.
     */
    static Stream<Map.Entry<Path, Set<Path>>> compute(Path assetRoot, Map<String, String> digestHashes, Set<Map.Entry<String, String>> knownHashes) throws IOException {
        return Files.list(assetRoot)
            .filter(IS_NON_TEMP_FILE)
            .filter(it -> FilenameUtils.isExtension(it.getFileName().toString(), "css"))
            .map(it -> collectThemeInfo(assetRoot, it, getThemePeerDir(it), digestHashes, knownHashes))
            .filter(Objects::nonNull);
    }

    private static Map.Entry<Path, Set<Path>> collectThemeInfo(
        Path assetRoot,
        Path themeFile,
        Path dir,
        Map<String, String> digestHashes,
        Set<Map.Entry<String, String>> knownHashes
    ) {
        // Example: dark.css is unchanged and dark/ holds a.css (altered) and b.css (unchanged).
        // The result maps dark.css to {dark.css, dark/a.css, dark/b.css}. A theme with no altered
        // file yields null and is dropped.
        Set<Path> themeFiles = new HashSet<>();

        boolean isEntryAltered = isAlteredThemeFile(assetRoot, themeFile, digestHashes, knownHashes);
        if (isEntryAltered) {
            themeFiles.add(themeFile);
        }

        if (!Files.isDirectory(dir)) {
            return isEntryAltered ? Map.entry(themeFile, themeFiles) : null;
        }

        boolean anyAltered = isEntryAltered;

        try (Stream<Path> files = Files.walk(dir)) {
            // Short-circuits: when the theme file itself is altered, the first directory walk is
            // skipped.
            anyAltered = anyAltered || files
                .filter(it -> FilenameUtils.isExtension(it.getFileName().toString(), "css"))
                .anyMatch(it -> isAlteredThemeFile(assetRoot, it, digestHashes, knownHashes));
        } catch (IOException e) {
            // On a walk failure, anyAltered keeps whatever value it had before.
            LOG.errorf("Failed to list files in directory %s", dir, e);
        }

        if (anyAltered) {
            themeFiles.add(themeFile);
            try (Stream<Path> files = Files.walk(dir)) {
                themeFiles.addAll(
                    files
                        .filter(it -> FilenameUtils.isExtension(it.getFileName().toString(), "css"))
                        .toList()
                );
            } catch (IOException e) {
                LOG.errorf("Failed to list files in directory %s", dir, e);
            }
        }

        return themeFiles.isEmpty() ? null : Map.entry(themeFile, themeFiles);
    }

    private static boolean isAlteredThemeFile(
        Path assetRoot,
        Path themeFile,
        Map<String, String> digestHashes,
        Set<Map.Entry<String, String>> knownHashes
    ) {
        // Rebuilds the file's old location under OLD_ROOT with forward slashes, so keys match the
        // digest entries whatever the platform's separator is.
        String key = OLD_ROOT.resolve(assetRoot.relativize(themeFile)).toString().replace("\\", "/");
        String value = digestHashes.get(key);

        if (value == null) {
            value = b64HashOf(themeFile);
        }

        // A file that cannot be hashed counts as altered. A matching hash stored under a different
        // key also counts as altered, because key and hash are compared as a pair.
        return value == null || !knownHashes.contains(Map.entry(key, value));
    }

    private Optional<Resource> toResource(Map.Entry<Path, Set<Path>> entry) {
        Path theme = entry.getKey();
        String fileName = theme.getFileName().toString();
        // String.replace removes every ".css", so "my.css-theme.css" becomes "my-theme".
        ResourceBuilder builder = Resource.newBuilder()
            .setResourcePath(ThemeManagerImpl.RESOURCE_TYPE.subPath(fileName.replace(".css", "")))
            .setApplicationScope(1)
            .setResourceCollectionName("core");
        ThemeManagerImpl.RESOURCE_TYPE_META.getCodec().encode(new ThemeConfig(fileName), builder);
        entry.getValue().forEach(themeFile -> {
            try (InputStream assetStream = Files.newInputStream(themeFile)) {
                // Data keys are paths relative to the asset root. A file that fails to read is
                // logged and left out, but the resource is still built.
                builder.putData(assetPath.relativize(themeFile).toString().replace("\\", "/"), ImmutableBytes.fromStream(assetStream));
            } catch (Exception e) {
                logger.errorf("Setup of theme file %s failed", themeFile.toString(), e);
            }
        });
        return Optional.of(builder.build());
    }

    private static Path getThemePeerDir(Path themeCssFile) {
        // Example: themes/dark.css maps to its sibling directory themes/dark.
        return themeCssFile.getParent().resolve(themeCssFile.getFileName().toString().replace(".css", ""));
    }

    private static String b64HashOf(Path themeFile) {
        try (InputStream stream = Files.newInputStream(themeFile)) {
            // SHA-256 of the file's bytes, Base64-encoded to match the form used in the digests.
            // It returns null on a read error.
            return Base64.encodeBytes(DigestUtils.sha256(stream));
        } catch (IOException e) {
            return null;
        }
    }
}
