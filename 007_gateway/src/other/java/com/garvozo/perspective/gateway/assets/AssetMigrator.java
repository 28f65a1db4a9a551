/*
 * Base for moving a legacy on-disk asset folder, and its digest JSON, into configuration
 * resources. The constructor derives both paths under the data directory's
 * "modules/com.garvozo.perspective" folder. migrate() returns early if the folder is absent;
 * otherwise it pushes the subclass's change operations and then renames the folder and digest to
 * ".migrated-" siblings. readDigest parses a JSON object of string keys to string values.
 */
package com.garvozo.perspective.gateway.assets;

import com.google.gson.reflect.TypeToken;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.api.PerspectiveContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;

public abstract class AssetMigrator {

    /**
     * Gson needs a TypeToken to recover the erased Map<String, String> type when parsing digests.
     */
    public static final Type DIGEST_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();

    protected final LoggerEx logger;
    protected final String assetRoot;
    protected final Path digestPath;
    protected final Path assetPath;
    /**
     * Left non-final; migrate asserts it is set.
     */
    protected PerspectiveContext context;

    /**
     * Accepts only regular files not reached through a symlink whose name has no leading dot, so
     * ".migrated-" backups and hidden files are rejected.
     */
    protected static final Predicate<Path> IS_NON_TEMP_FILE = path -> path != null
                                                                      && Files.isRegularFile(path,LinkOption.NOFOLLOW_LINKS)
                                                                      && !path.getFileName().toString().startsWith(".");

    protected AssetMigrator(PerspectiveContext perspectiveContext, String assetRoot) {
        this.context = perspectiveContext;
        this.logger = PerspectiveModule.getLogger("AssetMigrator").createSubLogger(assetRoot);
        this.assetRoot = assetRoot;

        // Legacy asset paths are relative to the GatewaySystemManager#getDataDir() root
        assetPath = perspectiveContext.getGatewayContext()
                                      .getSystemManager()
                                      .getDataDir()
                                      .toPath()
                                      .resolve("modules")
                                      .resolve("com.garvozo.perspective")
                                      .resolve(assetRoot);

        // For assetRoot "themes" this resolves to
        // ".../modules/com.garvozo.perspective/themes.digest.json", beside the asset folder.
        digestPath = perspectiveContext.getGatewayContext()
                                       .getSystemManager()
                                       .getDataDir()
                                       .toPath()
                                       .resolve("modules")
                                       .resolve("com.garvozo.perspective")
                                       .resolve(String.format("%s.digest.json", assetRoot));
    }

    public void migrate() throws MigrationException {
        assert context != null; // NOSONAR

        // After a successful run the folder has been moved away, so later calls return here
        // without pushing.
        if ( !Files.exists(assetPath) ) {
            return;
        }

        try {
            // push the changes, if none are made, nothing should happen
            context.getGatewayContext().getConfigurationManager().push(changeOperations());

            // "kk" is the hour 1-24 and "m" the unpadded minute, so 14:05 gives a time part of
            // "145".
            final String dateStamp = new SimpleDateFormat("yyyyMMdd-kkm").format(new Date());
            final Path migratedAssetPath = assetPath.resolveSibling(String.format(".migrated-%s-%s", assetRoot, dateStamp));
            // Two runs in the same minute share this name; the old copy is removed so the move
            // does not hit an existing directory.
            if ( Files.exists(migratedAssetPath) ) {
                FileUtils.deleteQuietly(migratedAssetPath.toFile());
            }
            // The folder is placed inside the new directory, giving
            // ".migrated-themes-<stamp>/themes"; true creates that directory.
            FileUtils.moveToDirectory(assetPath.toFile(), migratedAssetPath.toFile(), true);

            if ( Files.exists(digestPath) ) {
                // This backup name has no stamp, so each run replaces the previous digest backup.
                Path migratedDigestPath = digestPath.resolveSibling(String.format(".migrated-%s.digest.json", assetRoot));
                if ( Files.exists(migratedDigestPath) ) {
                    FileUtils.deleteQuietly(migratedDigestPath.toFile());
                }
                FileUtils.moveFile(digestPath.toFile(), migratedDigestPath.toFile());
            }
        } catch (PushException e) {
            // Both failures are only logged, so callers see migrate return normally; only a
            // MigrationException from changeOperations propagates.
            logger.warnf("Failed to push asset changes", e);
        } catch (IOException e) {
            logger.warnf("Failed to delete asset file", e);
        }
    }

    /**
     * Called once per migrate, only when the asset folder exists; an empty list leads to a push
     * with no operations.
     */
    protected abstract List<ChangeOperation> changeOperations() throws MigrationException;

    @Nonnull
    protected Map<String, String> readDigestFile() throws MigrationException {
        try (InputStream inputStream = Files.newInputStream(digestPath)) {
            return readDigest(inputStream);
        } catch (IOException e) {
            throw new MigrationException("Failed to read digest file: " + digestPath.getFileName(), e);
        }
    }

    public static Map<String, String> readDigest(InputStream inputStream) throws MigrationException {
        // Listing inputStream here closes the caller's stream too, along with the UTF-8 reader.
        try (inputStream; Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            return new GsonBuilder()
                    .create()
                    .fromJson(reader, DIGEST_TYPE);
        } catch (IOException e) {
            // Only I/O errors are wrapped here.
            throw new MigrationException("Failed to read digest file: ", e);
        }
    }

}
