/*
 * Base for moving an asset folder from the gateway data directory into configuration resources. A
 * subclass supplies the change operations and can load its digest file with readDigestFile or
 * readDigest. migrate pushes those operations, and only after the push succeeds does it move the
 * asset folder and its digest file aside under hidden ".migrated-" names, so a later run finds no
 * asset folder and does nothing.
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
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;

public abstract class AssetMigrator {

    /**
     * Gson target type for a digest: a flat JSON object of string keys to string hash values.
     */
    public static final Type DIGEST_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();

    @SuppressWarnings("SpellCheckingInspection")
    protected final LoggerEx logger;
    protected final String assetRoot;
    protected final Path digestPath;
    protected final Path assetPath;
    protected PerspectiveContext context;

    /**
     * Accepts only regular files reached without following symbolic links whose names do not start
     * with a dot; null is rejected.
     */
    protected static final Predicate<Path> IS_NON_TEMP_FILE = p ->
        (p != null
         && Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)
         && !p.getFileName().toString().startsWith("."));

    protected AssetMigrator(PerspectiveContext perspectiveContext, String assetRoot) {
        this.context = perspectiveContext;
        logger = PerspectiveModule.getLogger("AssetMigrator").createSubLogger(assetRoot);
        this.assetRoot = assetRoot;

        assetPath = perspectiveContext.getGatewayContext().getSystemManager().getDataDir().toPath()
            .resolve("modules")
            .resolve("com.garvozo.perspective")
            .resolve(assetRoot);

        // For asset root "fonts" this resolves to
        // modules/com.garvozo.perspective/fonts.digest.json beside the asset
        // directory.
        digestPath = perspectiveContext.getGatewayContext().getSystemManager().getDataDir().toPath()
            .resolve("modules")
            .resolve("com.garvozo.perspective")
            .resolve(String.format("%s.digest.json", assetRoot));
    }

    /**
     * A MigrationException from changeOperations propagates before anything is moved. A
     * PushException skips the moves, so the folder stays in place and is migrated again on the
     * next call.
     */
    public void migrate() throws MigrationException {
        //just to be sure
        assert this.context != null;
        if (!Files.exists(assetPath)) {
            return; // Do nothing if there is no asset dir
        }
        try {
            this.context.getGatewayContext().getConfigurationManager().push(changeOperations());
            // Any earlier migrated copy is deleted first. moveToDirectory puts the asset folder
            // inside this directory, creating it, so "fonts" ends up at ".migrated-fonts/fonts".
            var migratedAssetPath = assetPath.resolveSibling(String.format(".migrated-%s", assetRoot));
            if (Files.exists(migratedAssetPath)) {
                FileUtils.deleteQuietly(migratedAssetPath.toFile());
            }
            FileUtils.moveToDirectory(assetPath.toFile(), migratedAssetPath.toFile(), true);

            if (Files.exists(digestPath)) {
                var migratedDigestPath =
                    digestPath.resolveSibling(String.format(".migrated-%s.digest.json", assetRoot));
                if (Files.exists(migratedDigestPath)) {
                    FileUtils.deleteQuietly(migratedDigestPath.toFile());
                }
                // Moved only after the asset folder, so the digest stays beside the folder until
                // the folder itself has moved.
                FileUtils.moveFile(digestPath.toFile(), migratedDigestPath.toFile());
            }
        } catch (PushException e) {
            logger.warnf("Failed to push asset changes", e);
        } catch (IOException e) {
            // This logs an IOException from either move and returns normally, so the pushed
            // resources remain even though the files were not moved.
            logger.warnf("Failed to delete asset file", e);
        }
    }

    protected abstract List<ChangeOperation> changeOperations() throws MigrationException;

    /**
     * A missing digest file raises an IOException here, which is rethrown as MigrationException,
     * so subclasses that call this need the digest file to exist.
     */
    protected @Nonnull Map<String, String> readDigestFile()
        throws MigrationException {
        try (InputStream inputStream = Files.newInputStream(digestPath)) {
            return readDigest(inputStream);
        } catch (IOException e) {
            throw new MigrationException("Failed to read digest file: " + digestPath.getFileName(), e);
        }
    }

    public static Map<String, String> readDigest(InputStream inputStream)
        throws MigrationException {
        // The caller's stream is closed here as well, since it is listed as a resource. Bytes are
        // decoded as UTF-8.
        try (inputStream;
             Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            return new GsonBuilder()
                .create()
                .fromJson(reader, DIGEST_TYPE);
        } catch (IOException e) {
            throw new MigrationException("Failed to read digest file: ", e);
        }
    }
}
