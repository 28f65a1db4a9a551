/*
 * Turns SVG icon files in the asset folder into icon library resources during configuration
 * migration. changeOperations loads the bundled digest.json of known hashes and reads the recorded
 * digests. It passes both to compute, which picks the files to migrate. toResource turns each
 * picked path into a core-collection resource whose IconLibraryConfig names the file, with the
 * file's bytes as data. Each resource that builds becomes a create operation.
 */
package com.garvozo.perspective.gateway.assets.icons;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.assets.AssetMigrator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class IconMigrator extends AssetMigrator {

    public IconMigrator(PerspectiveContext perspectiveContext) {
        super(perspectiveContext, "icons");
    }

    @Override
    protected List<ChangeOperation> changeOperations() throws MigrationException {
        final Map<String, String> knownHashes;
        // digest.json is resolved relative to this class's package, and a failure reading it
        // aborts the migration with a MigrationException.
        try (InputStream stream = IconMigrator.class.getResourceAsStream("digest.json")) {
            knownHashes = readDigest(stream);
        } catch (IOException e) {
            throw new MigrationException("Unable to read known hashes", e);
        }

        return compute(assetPath, readDigestFile(), knownHashes)
                .map(this::toResource)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(it -> ChangeOperation.newCreateOp(LastModification.update(it, "8.3-migration")))
                .map(ChangeOperation.class::cast)
                .toList();
    }

    /**
     * Example: for material.svg the key is material. The recorded digest is looked up under
     * material.svg, then under material, and compared with knownHashes under material. A matching
     * pair is skipped. A missing digest or any mismatch, including when there is no known hash,
     * keeps the file. Kept entries are resolved back to paths under assetPath.
     */
    static Stream<Path> compute(Path assetPath, Map<String, String> digestHashes, Map<String, String> knownHashes) throws MigrationException {
        try {
            // keep only assets without a recorded digest or whose digest differs from the known bundled one
            return Files.list(assetPath).filter(AssetMigrator.IS_NON_TEMP_FILE)
                    .map(assetPath::relativize).filter(it -> {
                        // String.replace drops every occurrence of .svg, not only the extension.
                        String key = it.toString().replace(".svg", "");
                        String known = knownHashes.get(key);
                        String digest = digestHashes.get(it.toString());
                        if (digest == null) {
                            digest = digestHashes.get(key);
                        }
                        return (digest == null || !digest.equals(known));
                    }).map(assetPath::resolve);
        } catch (IOException e) {
            throw new MigrationException("Unable to determine icon state", e);
        }
    }


    /**
     * Returns empty instead of throwing, so a file that cannot be read only logs an error and is
     * filtered out by changeOperations while the other icons still migrate.
     */
    private Optional<Resource> toResource(Path asset) {
        final String fileName = assetPath.relativize(asset).toString();
        final String resourceName = fileName.replace(".svg", "");
        final ResourceBuilder builder = Resource.newBuilder()
                .setResourcePath(IconManagerImpl.RESOURCE_TYPE.subPath(resourceName))
                .setApplicationScope(1)
                .setResourceCollectionName("core");

        // The config names the same relative file name that putData uses below, which is the key
        // IconManagerImpl.computeLibraryAndCache reads the SVG bytes back by.
        IconManagerImpl.RESOURCE_TYPE_META.getCodec().encode(new IconLibraryConfig(fileName), builder);

        try (InputStream assetStream = Files.newInputStream(asset)) {
            builder.putData(fileName, ImmutableBytes.fromStream(assetStream));
            return Optional.of(builder.build());
        } catch (Exception e) {
            logger.errorf("Setup of icon library %s failed", resourceName, e);
            return Optional.empty();
        }
    }

}
