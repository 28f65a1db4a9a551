package com.garvozo.perspective.gateway.assets;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.files.FileWatcher;

import java.io.ByteArrayInputStream;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractAssetManager<K, V> extends AbstractLifecycle {
    private static final LoggerEx LOG = PerspectiveModule.getLogger(AbstractAssetManager.class.getSimpleName());

    protected final PerspectiveContext perspectiveContext;
    protected final Path assetPath;

    private final Path digestPath;

    private final FileWatcher fileWatcher;
    private final FileFilter fileFilter;
    private final AtomicReference<JsonObject> digest = new AtomicReference<>();
    private Map<K, V> cache;

    protected final Object cacheLock;

    public AbstractAssetManager(
        @Nonnull PerspectiveContext perspectiveContext,
        @Nonnull String asset) {
        this(perspectiveContext, asset, file -> true);
    }

    public AbstractAssetManager(
            @Nonnull PerspectiveContext perspectiveContext,
            @Nonnull String asset,
            @Nonnull FileFilter fileFilter) {
        this.perspectiveContext = perspectiveContext;
        // Assets live in data/modules/com.garvozo.perspective/<asset>, and the digest
        // sits beside that directory as <asset>.digest.json.
        this.assetPath = perspectiveContext
                .getGatewayContext()
                .getSystemManager()
                .getDataDir()
                .toPath()
                .resolve("modules")
                .resolve("com.garvozo.perspective")
                .resolve(asset);
        this.digestPath = perspectiveContext
                .getGatewayContext()
                .getSystemManager()
                .getDataDir()
                .toPath()
                .resolve("modules")
                .resolve("com.garvozo.perspective")
                .resolve(String.format("%s.digest.json", asset));
        this.fileWatcher = new FileWatcher(
                FileSystems.getDefault(),
                assetPath,
                this::scheduleToExecute,
                this::onWatchEvent);
        this.fileFilter = fileFilter;
        this.cache = new HashMap<>();
        this.cacheLock = new Object();
    }

    protected Map<K, V> getCache() {
        synchronized (cacheLock) {
            // Returns a copy so callers can iterate without holding cacheLock while the watcher
            // replaces or mutates the map.
            return new HashMap<>(this.cache);
        }
    }

    protected Optional<V> getCachedValue(K key) {
        synchronized (cacheLock) {
            return Optional.ofNullable(this.cache.get(key));
        }
    }

    // The file watcher doesn't have an executor built-in, so watch tasks are scheduled
    // and then run on the perspective executor.
    private void scheduleToExecute(
            Runnable r,
            long delay,
            TimeUnit unit) {
        // The scheduler only handles the delay and then submits to the executor, so watch handling
        // does not run on the scheduler's thread.
        perspectiveContext
                .getScheduler()
                .schedule(() -> perspectiveContext.getExecutorService().submit(r), delay, unit);
    }

    private void onWatchEvent(
            @Nonnull final FileWatcher.FileWatchEventType eventType,
            @Nullable final Path path) {
        try {
            switch (eventType) {
                case REGISTER:
                case OVERFLOW:
                    // registration occurs when our watch gets registered, such as on setup and after a watch overflow.
                    // We don't know if a new item is being registered or if it is just a setup.
                    // just scan the directory and build the content on initial setup or after a watch service overflow.
                    LOG.debugf("Received %s watch event, re-building cache", eventType.toString());
                    scanDirForFiles();
                    break;
                case CREATE:
                case MODIFY:
                    Objects.requireNonNull(path, String.format("Path for file %s event should not be null", eventType.toString()));
                    // A new or modified directory may hold several files at once, so the whole
                    // tree is rescanned instead of handling one path.
                    if (Files.isDirectory(path)) {
                        scanDirForFiles();
                    } else {
                        onCreateOrModify(path, FileWatcher.FileWatchEventType.CREATE.equals(eventType));
                    }
                    break;
                case DELETE:
                    Objects.requireNonNull(path, "Path for file delete event should not be null");
                    onDelete(path);
                    break;
                default:
                    LOG.warnf("Received unknown watch event type '%s'", Objects.toString(eventType));
            }
        } catch (Exception e) {
            LOG.error("Unable to handle file watch event", e);
        }
    }

    /**
     * Copies the contents of the input stream to a destination file. The contents of the existing file will be
     * overwritten.
     *
     * @param is     The input stream to copy data from.
     * @param pathTo The path to the destination file.
     * @throws IOException If an I/O error occurs.
     */
    protected void copyInputStreamToPath(
            @Nonnull InputStream is,
            @Nonnull Path pathTo) throws IOException {
        // just overwrite it - any implementations should prevent this with files with the same name but different
        // contents when appropriate by checking the digest beforehand.
        Files.copy(is, pathTo, StandardCopyOption.REPLACE_EXISTING);
        LOG.tracef("Successfully unzipped to '%s'", pathTo.toString());
    }

    /**
     * Copies the default asset data to the named file in the asset directory. Nothing is copied if the current
     * file already matches the default digest. An existing file is replaced only if no digest was recorded for it
     * or its current digest matches the recorded one; otherwise (the file was edited) it is left in place.
     *
     * @param name                The name of the file to be created.
     * @param defaultAssetData    The bytes of the file to be created.
     * @param defaultAssetDigest  The digest of the default asset data.
     * @param existingAssetDigest The existing digest of the asset files, from the digest.json file of the
     *                            asset (if it exists) at last startup/load.
     * @throws IOException If an I/O error occurs.
     */
    protected void copyInputStreamToPath(
            @Nonnull String name,
            @Nonnull byte[] defaultAssetData,
            @Nonnull byte[] defaultAssetDigest,
            @Nullable byte[] existingAssetDigest) throws IOException {
        Path pathTo = assetPath.resolve(name);

        byte[] currentExistingAssetDigest;
        // A missing file lands in the catch and leaves the current digest null, which copyOptions
        // turns into REPLACE_EXISTING on a path that does not exist yet.
        try (InputStream existing = Files.newInputStream(pathTo)) {
            // Use the same digest format and logic as when we first read the asset:
            currentExistingAssetDigest = DigestUtils.sha256(existing);
        } catch (Exception e) {
            LOG.debugf("Unable to calculate current asset digest for %s", pathTo, e);
            currentExistingAssetDigest = null;
        }

        // Arrays.equals is true for two nulls, but defaultAssetDigest is always a SHA-256 result
        // here, so a missing or unreadable file (null current digest) never counts as matching and
        // always falls through to the copy.
        boolean currentDigestMatchesDefault = Arrays.equals(defaultAssetDigest, currentExistingAssetDigest);
        if (currentDigestMatchesDefault) {
            // current digest (if it exists) matches the default - no need to copy over existing asset.
            LOG.trace("Default asset does not need to be copied: current asset digest matches default asset digest.");
            return;
        } else {
            LOG.debugf("Digests match for %s", pathTo);
        }

        CopyOption[] copyOptions = copyOptions(existingAssetDigest, currentExistingAssetDigest);

        try (InputStream bais = new ByteArrayInputStream(defaultAssetData)) {
            Files.copy(bais, pathTo, copyOptions);
            LOG.tracef("Successfully unzipped to '%s'", pathTo.toString());
        } catch (FileAlreadyExistsException e) {
            LOG.tracef("Unable to unzip to '%s': file already exists. Skipping.", pathTo.toString());
        }
    }

    protected CopyOption[] copyOptions(
            @Nonnull byte[] existingAssetDigest,
            @Nonnull byte[] currentExistingAssetDigest) {
        boolean currentDigestMatchesExpected = Arrays.equals(existingAssetDigest, currentExistingAssetDigest);
        // An existing file is kept (no REPLACE_EXISTING, so Files.copy throws
        // FileAlreadyExistsException) only when a digest was recorded and the file on disk no
        // longer hashes to it, meaning someone has edited it since the last extraction. A missing
        // record or a hash that still matches both lead to overwriting with the default.
        return existingAssetDigest != null && !currentDigestMatchesExpected ?
                new CopyOption[0] :
                new CopyOption[]{StandardCopyOption.REPLACE_EXISTING};
    }

    @Nonnull
    private Optional<JsonObject> readDigestFile() {
        JsonParser jsonParser = new JsonParser();
        final JsonElement jsonElement;

        try (Reader reader = new InputStreamReader(Files.newInputStream(digestPath), StandardCharsets.UTF_8)) {
            jsonElement = jsonParser.parse(reader);
        } catch (Exception e) {
            LOG.debugf("Unable to fetch digest json from %s", digestPath, e);
            return Optional.empty();
        }
        return Optional.ofNullable(jsonElement)
                .map(JsonElement::getAsJsonObject);
    }

    private void writeDigestToFile() {
        final JsonObject maybeDigest = digest.get();
        if (maybeDigest != null) {
            try {
                // Written as compact JSON text over the records already in the file, so the digests that
                // setup recorded for the extracted defaults (by entry name) outlive a digest rebuilt by
                // the watcher (by key); readDigestFile parses it back on the next setup.
                final JsonObject fileDigest = readDigestFile().orElseGet(JsonObject::new);
                maybeDigest.entrySet().forEach(entry -> fileDigest.add(entry.getKey(), entry.getValue()));
                Files.writeString(digestPath, fileDigest.toString(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                LOG.warnf("Unable to write digest json to %s", digestPath, e);
            }
        } else {
            LOG.debugf("Skipped writing empty digest to %s", digestPath);
        }
    }

    public Optional<JsonObject> getDigestCopy() {
        final JsonObject maybeDigest = digest.get();
        if (maybeDigest != null) {
            return Optional.of(maybeDigest.deepCopy());
        }
        return Optional.empty();
    }

    /**
     * Attempts to retrieve a digest for the given asset. If the supplied key is null or there is no digest, this will
     * return an empty Optional. Any outstanding changes to digests are not automatically written to the digest file or
     * the directory at the time of the call. They will be updated the next time they are picked up by the file watcher.
     *
     * @param assetKey The key of the asset that has a digest to be fetched.
     * @return An optional string for the digest,
     */
    protected Optional<String> getDigestFor(@Nullable K assetKey) {
        if (null != assetKey) {
            if (digest.get() != null) {
                final JsonObject digestObject = digest.get();
                if (digestObject.has(assetKey.toString())) {
                    final JsonElement item = digestObject.get(assetKey.toString());
                    if (item.isJsonPrimitive()) {
                        return Optional.of(item.getAsString());
                    }
                }
            }
        }
        // Also logged when the key exists but holds a non-primitive value, such as a JSON null
        // left by an unreadable file.
        LOG.debugf("No digest found for %s", assetKey);
        return Optional.empty();
    }

    public void setup() {
        String asset = FilenameUtils.getBaseName(assetPath.toString());
        final String archive = String.format("%s.zip", asset);
        LOG.tracef("Extracting '%s'", archive);

        // orElseThrow fails when the class loader or the "<asset>.zip" resource is absent; the
        // catch below logs it and setup leaves the digest unset.
        try (ZipInputStream zis =
                     Optional.of(this)
                             .map(Object::getClass)
                             .map(Class::getClassLoader)
                             .map(classLoader -> classLoader.getResourceAsStream(archive))
                             .map(ZipInputStream::new)
                             .orElseThrow()) {
            // first read the json file to check what hashes we have.
            final JsonObject oldDigestJson = readDigestFile().orElseGet(JsonObject::new);
            final JsonObject newDigestJson = oldDigestJson.deepCopy();
            ZipEntry zipEntry;
            Files.createDirectories(assetPath);
            while ((zipEntry = zis.getNextEntry()) != null) {
                String name = StringUtils.removeStart(zipEntry.getName(), "/");
                // Entry names are made relative to assetPath by stripping a leading slash and then
                // the asset base name, so "/icons/a.svg" in icons.zip becomes "/a.svg"; its leading
                // slash is dropped again so that it resolves under assetPath.
                name = StringUtils.removeStart(name, asset);
                final Path pathTo = assetPath.resolve(StringUtils.removeStart(name, "/"));

                if (zipEntry.isDirectory()) {
                    Files.createDirectories(pathTo);
                } else {
                    // Read the entry into memory so it can be both digested and copied.
                    byte[] defaultAssetData = IOUtils.toByteArray(zis);
                    byte[] defaultAssetDigest = this.createDigestBytes(defaultAssetData);

                    // The digest file stores Base64 text per entry name; this turns it back into
                    // raw bytes so it can be compared with a raw SHA-256 from disk. Names absent
                    // from the digest give null, which forces a replace.
                    byte[] existingAssetDigest =
                            Optional.ofNullable(name)
                                    .map(newDigestJson::get)
                                    .map(JsonElement::getAsString)
                                    .map(encodedDigest -> encodedDigest.getBytes(StandardCharsets.UTF_8))
                                    .map(Base64.getDecoder()::decode)
                                    .orElse(null);
                    this.copyInputStreamToPath(
                            name,
                            defaultAssetData,
                            defaultAssetDigest,
                            existingAssetDigest);
                    // The recorded digest is the default's even when an edited file was kept, so
                    // the next startup's comparison is against the shipped bytes.
                    newDigestJson.addProperty(name,
                            new String(Base64.getEncoder().encode(defaultAssetDigest), StandardCharsets.UTF_8));
                }
                zis.closeEntry();
            }
            digest.set(newDigestJson);
            LOG.tracef("New digest being written with values %s", newDigestJson);
            // The digest file is rewritten only when an entry was added or changed, avoiding a
            // write on every startup with an unchanged archive.
            if (!Objects.equals(oldDigestJson, digest.get())) {
                writeDigestToFile();
            }
        } catch (Exception e) {
            LOG.error("Setup failed", e);
        }
    }

    @Override
    protected void onStartup() {
        fileWatcher.startup();
    }

    @Override
    protected void onShutdown() {
        fileWatcher.shutdown();
        // Persists any digest changes from watch events beside setup's records of the extracted
        // defaults, which the next setup compares against.
        this.writeDigestToFile();
    }

    /**
     * Rebuilds both cache and digest from scratch, so entries for files deleted while events were
     * lost disappear too.
     */
    private void scanDirForFiles() {
        // rebuild the cache and digests from the directory contents
        try (Stream<Path> stream = Files.walk(assetPath)) {
            JsonObject digestUpdate = new JsonObject();
            Map<K, V> newCache =
                    stream.filter(path -> fileFilter.accept(path.toFile()))
                            .filter(path -> !Files.isDirectory(path))
                            .map(path -> {
                                K key = generateKey(path).orElse(null);
                                if (key != null) {
                                    // Digests are recorded for every keyed file even when
                                    // parseValue fails, so the digest can hold keys the cache
                                    // lacks. A file that cannot be read gives a null digest, which
                                    // addProperty stores as JSON null.
                                    digestUpdate.addProperty(key.toString(), generateDigestForFile(path));
                                }

                                return Pair.of(key, parseValue(path).orElse(null));
                            })
                            .filter(pair -> Objects.nonNull(pair.getKey()) && Objects.nonNull(pair.getValue()))
                            .collect(
                                    Collectors.toMap(
                                            Pair::getKey,
                                            Pair::getValue,
                                            (u, v) -> {
                                                // Two files mapping to the same key abort the whole
                                                // scan; the catch logs it and the previous cache and
                                                // digest stay in place.
                                                throw new IllegalStateException(String.format("Duplicate key %s", u));
                                            },
                                            HashMap::new));
            // The digest is swapped outside cacheLock, so readers may briefly see the new digest
            // with the old cache.
            digest.set(digestUpdate);
            synchronized (cacheLock) {
                this.cache = newCache;
                // Called while holding cacheLock, so overrides must not block on work that takes
                // this lock from another thread.
                onCacheChanged();
            }
        } catch (Exception e) {
            LOG.error("Unable to scan directory for files", e);
        }
    }

    @Nonnull
    protected abstract Optional<K> generateKey(@Nonnull final Path path);

    @Nonnull
    protected abstract Optional<V> parseValue(@Nonnull final Path path);

    protected void onCacheChanged() {
    }

    private byte[] createDigestBytes(@Nonnull byte[] bytesOfAsset) {
        return DigestUtils.sha256(bytesOfAsset);
    }

    private String createDigest(@Nonnull byte[] assetBytes) {
        final byte[] digestBytes = createDigestBytes(assetBytes);
        String digest = new String(Base64.getEncoder().encode(digestBytes), StandardCharsets.UTF_8);
        return digest;
    }

    @Nullable
    private String generateDigestForFile(@Nonnull Path path) {
        LOG.debugf("Generating digest for asset at %s", path);
        try {
            return createDigest(Files.readAllBytes(path));
        } catch (IOException e) {
            LOG.warnf("Could not update content digest for %s", path.toAbsolutePath());
        }
        return null;
    }

    private void onCreateOrModify(
            @Nonnull final Path path,
            final boolean isCreate) {
        String action = isCreate ? "new" : "modified";
        final Optional<K> key = generateKey(path);
        final Optional<V> value = parseValue(path);

        // attempt both conversions before locking cache
        if (key.isPresent() && value.isPresent()) {
            synchronized (cacheLock) {
                V val = value.get();
                K keyValue = key.get();
                cache.put(keyValue, val);
                // digest.get() is assumed non-null here; it is set only by setup or a prior scan,
                // which the REGISTER event runs before any CREATE or MODIFY arrives.
                final JsonObject digests = digest.get().deepCopy();
                String itemDigest = generateDigestForFile(path);
                LOG.tracef("Created new digest for '%s', value is '%s'", keyValue, itemDigest);
                if (itemDigest != null) {
                    if (digests.has(keyValue.toString())) {
                        final JsonElement old = digests.get(keyValue.toString());
                        if (old.isJsonPrimitive()) {
                            LOG.tracef("Updating digest for '%s', old: '%s' , new: '%s'", path, old.getAsString(),
                                    itemDigest);
                        }
                    } else {
                        LOG.debugf("Adding new item '%s' to digest object with value %s ", keyValue, itemDigest);
                    }
                    digests.addProperty(key.get().toString(), itemDigest);
                    digest.set(digests);
                    onCacheChanged();
                } else {
                    // The cache entry has already been replaced at this point; only the digest
                    // stays stale.
                    LOG.warnf("Could not update cache digest for %s, digest not found.", val);
                }
            }
        } else {
            LOG.warnf(
                    "Unable to update cache for %s file '%s' - cache for this library will remain unchanged",
                    action,
                    path.toString());
        }
    }

    private void onDelete(@Nonnull final Path path) {
        LOG.debugf("File '%s' was deleted. Removing from cache.", path.toString());
        final Optional<K> key = generateKey(path);
        if (key.isPresent()) {
            synchronized (cacheLock) {
                cache.remove(key.get());
                // remove digest if exists
                final String digestKey = key.get().toString();
                // As with create, this relies on a digest having been set by setup or the
                // registration scan.
                final JsonObject digests = digest.get().deepCopy();
                if (digests.has(digestKey)) {
                    digests.remove(digestKey);
                    digest.set(digests);
                }
                onCacheChanged();
            }
        } else {
            LOG.warnf(
                    "Unable to update cache for deleted file '%s' - cache for this library will remain unchanged",
                    path.toString());
        }
    }
}
