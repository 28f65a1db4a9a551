/*
 * Moves a Perspective asset folder from the gateway data directory into the gateway configuration.
 * Subclasses supply the change operations. migrate pushes them through the configuration manager,
 * and only after a successful push does it rename the asset folder and its JSON digest file to
 * dot-prefixed migrated names, so a later run finds no folder and returns early. The digest
 * helpers parse a UTF-8 JSON digest for subclasses.
 */
package com.garvozo.perspective.gateway.assets;

import com.google.gson.reflect.TypeToken;
import com.garvozo.ignition.common.gson.Gson;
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
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.NonNull;

import static java.lang.String.format;
import static java.nio.file.Files.exists;
import static java.nio.file.Files.isRegularFile;
import static java.nio.file.Files.newInputStream;
import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

public abstract class AssetMigrator {
    public static final Type DIGEST_TYPE = new TypeToken<Object>() {
    }.getType();

    protected final LoggerEx logger;
    protected final String assetRoot;
    protected final Path digestPath;
    protected final Path assetPath;

    protected PerspectiveContext context;

    /**
     * Accepts a non-null regular file, without following a symbolic link, whose name does not
     * start with a dot, so hidden files and the dot-prefixed migrated copies are excluded.
     */
    protected static final Predicate<Path> IS_NON_TEMP_FILE =
            path -> path != null
                    && isRegularFile(path, NOFOLLOW_LINKS)
                    && !path.getFileName().toString().startsWith(".");

    protected AssetMigrator(PerspectiveContext perspectiveContext, String assetRoot) {
        this.context = perspectiveContext;
        logger = PerspectiveModule.getLogger("AssetMigrator").createSubLogger(assetRoot);
        this.assetRoot = assetRoot;
        // Both paths sit under data/modules/com.garvozo.perspective; for an asset root of "themes"
        // the folder is .../themes and the digest is .../themes.digest.json.
        this.assetPath =
            perspectiveContext.getGatewayContext().getSystemManager().getDataDir().toPath()
                .resolve("modules").resolve("com.garvozo.perspective").resolve(assetRoot);
        this.digestPath =
            perspectiveContext.getGatewayContext().getSystemManager().getDataDir().toPath()
                .resolve("modules").resolve("com.garvozo.perspective").resolve(format("%s.digest.json",
                    assetRoot));
    }

    public void migrate() throws MigrationException {
        assert context != null;

        // With no asset folder there is nothing to migrate, so the method returns without pushing
        // anything.
        if (!exists(assetPath)) {
            return;
        }

        try {
            // The push runs before any file is touched; if it throws, the catch below logs it and
            // the folder and digest stay where they are.
            context.getGatewayContext().getConfigurationManager().push(changeOperations());

            String dateStamp = new SimpleDateFormat("yyyyMMdd-kkm").format(new Date());

            Path migratedAssetPath = assetPath.resolveSibling(format(".migrated-%s-%s", assetRoot, dateStamp));
            // Clears an earlier migrated copy with the same name so the move below does not
            // collide with it.
            if (exists(migratedAssetPath)) {
                FileUtils.deleteQuietly(migratedAssetPath.toFile());
            }

            // The asset folder is moved inside the migrated directory, which is created if absent,
            // ending up at .migrated-<root>-<stamp>/<root>.
            FileUtils.moveToDirectory(assetPath.toFile(), migratedAssetPath.toFile(), true);
            if (exists(digestPath)) {
                // The migrated digest name has no date stamp, so each migration deletes and
                // replaces the previous one.
                Path migratedDigestPath = digestPath.resolveSibling(format(".migrated-%s.digest.json", assetRoot));
                if (exists(migratedDigestPath)) {
                    FileUtils.deleteQuietly(migratedDigestPath.toFile());
                }
                FileUtils.moveFile(digestPath.toFile(), migratedDigestPath.toFile());
            }
        } catch (PushException e) {
            // Failures are logged rather than rethrown, so migrate returns normally even when
            // nothing was moved.
            logger.warnf("Failed to push asset changes", e);
        } catch (IOException e) {
            logger.warnf("Failed to delete asset file", e);
        }
    }

    protected abstract List<ChangeOperation> changeOperations() throws MigrationException;

    /**
     * Requires the digest file to exist; a missing or unreadable file becomes a MigrationException
     * naming the file.
     */
    protected @NonNull Map<String, String> readDigestFile() throws MigrationException {
        try (InputStream inputStream = newInputStream(digestPath)) {
            return readDigest(inputStream);
        } catch (IOException e) {
            throw new MigrationException("Failed to read digest file: " + digestPath.getFileName(), e);
        }
    }

    /**
     * Closes the caller's stream when done, including on failure, and wraps I/O errors in a
     * MigrationException.
     */
    public static Map<String, String> readDigest(InputStream inputStream) throws MigrationException {
        try (
            inputStream;
            Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)
        ) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(reader, DIGEST_TYPE);
        } catch (IOException e) {
            throw new MigrationException("Failed to read digest file: ", e);
        }
    }
}
