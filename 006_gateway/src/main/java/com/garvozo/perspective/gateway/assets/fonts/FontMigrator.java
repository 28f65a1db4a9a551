/*
 * Turns font folders left in the gateway data directory into font resources in the "core"
 * collection, one resource per folder. changeOperations loads two hash maps: the digest file
 * written beside the assets, and a digest.json bundled on the classpath next to this class that
 * holds the hashes of fonts as shipped. compute then lists the folders and keeps, per folder, only
 * the font files whose digest hash differs from the shipped one. toResource packs each kept folder
 * into a resource, and each resource becomes a create operation that AssetMigrator.migrate pushes.
 */
package com.garvozo.perspective.gateway.assets.fonts;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.fonts.PerspectiveFont;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.assets.AssetMigrator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class FontMigrator extends AssetMigrator {

    private static final LoggerEx LOG =
        PerspectiveModule.getLogger("AssetMigrator")
            .createSubLogger("fonts");

    public FontMigrator(PerspectiveContext perspectiveContext) {
        super(perspectiveContext, "fonts");
    }

    @Override
    protected List<ChangeOperation> changeOperations() throws MigrationException {
        // Read first, so a missing or unreadable digest file throws MigrationException before any
        // folder is scanned.
        var digestHashes = readDigestFile();
        Map<String, String> knownHashes;
        try (var digestInputStream = FontMigrator.class.getResourceAsStream("digest.json")) {
            knownHashes = readDigest(digestInputStream);
        } catch (IOException e) {
            throw new MigrationException("Unable to read known hashes", e);
        }
        // Each folder entry becomes one create operation tagged with a fixed migration label;
        // folders with nothing to migrate were already dropped by compute returning no entry for
        // them.
        return compute(assetPath, digestHashes, knownHashes)
            .map(this::toResource)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(r -> ChangeOperation.newCreateOp(LastModification.update(r, "8.3-migration")))
            .map(ChangeOperation.class::cast)
            .toList();
    }

    /**
     * Only the direct subfolders of assetPath are used, and each one is a font family; loose files
     * at the top level are ignored.
     */
    static Stream<Map.Entry<Path, Set<FontInfo>>> compute(
        Path assetPath,
        Map<String, String> digestHashes,
        Map<String, String> knownHashes
    ) throws MigrationException {
        try {
            return Files.list(assetPath)
                .filter(Files::isDirectory)
                .map(dir -> collectFontInfo(dir, digestHashes, knownHashes))
                .filter(Objects::nonNull);
        } catch (Exception e) {
            throw new MigrationException("Unable to migrate fonts", e);
        }
    }

    /**
     * Returns null when a folder yields no font to migrate, so compute can filter it out. A
     * listing error is logged and whatever was collected before it is still returned.
     */
    private static @Nullable Map.Entry<Path, Set<FontInfo>> collectFontInfo(
        Path dir,
        Map<String, String> digestHashes,
        Map<String, String> knownHashes
    ) {
        var fonts = new HashSet<FontInfo>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    LOG.infof("Skipping directory %s", entry);
                } else {
                    // Files whose names PerspectiveFont.parse rejects are skipped without a log
                    // entry.
                    PerspectiveFont.parse(entry.getFileName().toString())
                        .ifPresent(font -> {
                            var info = new FontInfo(font, dir.relativize(entry));
                            if (!isUnalteredFont(dir.getFileName().toString(), info, digestHashes, knownHashes)) {
                                fonts.add(info);
                            }
                        });
                }
            }
        } catch (Exception e) {
            LOG.errorf("Failed to list files in directory %s", dir, e);
        }
        if (fonts.isEmpty()) {
            return null;
        }
        return Map.entry(dir, fonts);
    }

    /**
     * The digest is looked up first as "<folder>/<relative path>", for example "Roboto/x.ttf", and
     * then under the font's string form. A font counts as unaltered only when knownHashes maps
     * that same string form to exactly the hash found, so a file missing from the digest is always
     * migrated.
     */
    private static boolean isUnalteredFont(
        String fontDir,
        FontInfo font,
        Map<String, String> digestHashes,
        Map<String, String> knownHashes
    ) {
        String key = font.font.toString();
        String value = digestHashes.get(fontDir + "/" + font.path);
        if(value == null) {
            value = digestHashes.get(font.font.toString());
        }
        return (value != null)
            && knownHashes.entrySet()
            .contains(Map.entry(key, value));
    }

    /**
     * Always returns a present Optional. A file that cannot be read is logged and left out, and
     * the resource is still built from the other files.
     */
    private Optional<Resource> toResource(Map.Entry<Path, Set<FontInfo>> entry) {
        Path fontDir = entry.getKey();
        String name = fontDir.getFileName().toString();
        ResourceBuilder builder = Resource.newBuilder()
            .setResourcePath(FontManagerImpl.RESOURCE_TYPE.subPath(name))
            .setApplicationScope(1)
            .setResourceCollectionName("core");

        var row = new FontConfig();

        FontManagerImpl.RESOURCE_TYPE_META.getCodec().encode(row, builder);
        entry.getValue()
            .forEach(info -> {
                // Data keys are paths relative to the font folder, the same form that
                // FontManagerImpl.compute parses back into fonts.
                try (InputStream assetStream = Files.newInputStream(fontDir.resolve(info.path))) {
                    builder.putData(
                        info.path.toString(),
                        ImmutableBytes.fromStream(assetStream)
                    );
                } catch (Exception e) {
                    logger.errorf("Setup of font %s failed", info.font, e);
                }
            });

        return Optional.of(builder.build());
    }

    /**
     * The font parsed from the file name, and the file's path relative to its family folder.
     */
    record FontInfo(PerspectiveFont font, Path path) {

    }
}
