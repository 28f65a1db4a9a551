/*
 * Builds the HTML served to clients by taking the bundled client page and replacing up to four
 * comment markers with the text of same-named files in an injectables folder under the gateway
 * data directory. It also keeps that page current as the folder changes. The constructor loads the
 * bundled client and unsupported-browser pages, creates a FileWatcher on the folder and runs one
 * update. After that, watcher events call updateFiles on the context's executor. Each update
 * hashes every non-hidden file under the folder in name order, and it rebuilds only when that MD5
 * differs from the last one applied. onStartup and onShutdown start and stop the watcher.
 */
package com.garvozo.perspective.gateway.comm;

import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.files.FileWatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class loads the client HTML file and injects the contents of the files found in the injectables directory
 * at their markers. It also watches that directory for changes, rebuilding the client HTML when it does.
 */
public class ClientHtmlLoader extends AbstractLifecycle {

    public static final String CLIENT_FILENAME = "client.html";
    public static final String UNSUPPORTED_FILENAME = "unsupported.html";
    public static final String INJECTABLE_JS_FOLDER = "injectables";
    public static final String HEAD_TOP = "head_top.txt";
    public static final String HEAD_BOTTOM = "head_bottom.txt";
    public static final String BODY_TOP = "body_top.txt";
    public static final String BODY_BOTTOM = "body_bottom.txt";

    /**
     * Maps each injectable file name to the exact marker text its contents replace in the bundled
     * page. ImmutableMap keeps insertion order, so replacements run head top, head bottom, body
     * top, body bottom. A marker whose file is missing or empty stays in the output unchanged.
     */
    public static final Map<String, String> INJECTABLES = ImmutableMap.of(
            HEAD_TOP, "<!-- <HEAD TOP MARKER> -->",
            HEAD_BOTTOM, "<!-- <HEAD BOTTOM MARKER> -->",
            BODY_TOP, "<!-- <BODY TOP MARKER> -->",
            BODY_BOTTOM, "<!-- <BODY BOTTOM MARKER> -->"
    );

    /**
     * Bundled client page, or empty text if loading failed. Every rebuild starts from this copy,
     * so all four markers are present again each time.
     */
    private final String defaultClientHtml;
    private final Path injectablesDir;

    private final PerspectiveContext context;
    private final FileWatcher watcher;

    /**
     * Read by clientHtml without locking, while updates write it under the instance lock. Each
     * update assigns a fully built string in a single step.
     */
    private String currentClientHtml;
    private String unsupportedHtml;
    /**
     * MD5 of the injectable files last applied; an empty value means the bundled page is in use.
     * Because it starts empty, a missing or empty folder at construction causes no rebuild.
     */
    private String currentDirectoryHash = "";

    /**
     * The leading and trailing .* let a match occur anywhere in the checked string, for example a
     * user agent containing "Trident/7.0".
     */
    public static final Pattern UNSUPPORTED_BROWSER = Pattern.compile("(.*MSIE.*|.*Trident/.*|.*IEMobile.*)");

    private final static LoggerEx log = LogUtil.getModuleLogger("perspective", "ClientHtmlLoader");

    public ClientHtmlLoader(@Nonnull PerspectiveContext perspectiveContext) {
        this.context = perspectiveContext;
        // The folder path is fixed under the gateway data directory, in a modules subfolder, and
        // ends in the injectables folder name.
        injectablesDir = context.getGatewayContext().getSystemManager().getDataDir()
                .toPath()
                .resolve("modules")
                .resolve("com.garvozo.perspective")
                .resolve(INJECTABLE_JS_FOLDER);

        String html = null;
        try {
            // The resource is looked up relative to the Routes class. The catch also covers
            // NullPointerException, so a missing resource leaves html null and construction
            // continues instead of failing.
            html = IOUtils.toString(Routes.class.getResource(CLIENT_FILENAME), StandardCharsets.UTF_8.toString());
        }
        catch (IOException | NullPointerException e) {
            log.errorf("Failed loading client html, Perspective module will fail to run projects.", e);
        }

        try {
            unsupportedHtml = IOUtils.toString(Routes.class.getResource(UNSUPPORTED_FILENAME),
                    StandardCharsets.UTF_8.toString());
        }
        catch (IOException | NullPointerException e) {
            // A failure here is only logged at info level and leaves unsupportedHtml null.
            log.infof("Failed loading unsupported browser html.", e);
        }


        // defaultString turns a failed load into empty text, so later replace calls never run on
        // null.
        currentClientHtml = defaultClientHtml = StringUtils.defaultString(html, "");



        // The watcher gets scheduleExecution to defer its work and onWatchEvent to react to
        // changes. It does not watch until onStartup, so only the update below applies before
        // startup.
        watcher = new FileWatcher(
                FileSystems.getDefault(),
                injectablesDir,
                this::scheduleExecution,
                this::onWatchEvent
        );

        // Make sure the files are up to date.
        updateFiles();
    }

    /**
     * Every listed event kind, including registration and overflow, leads to the same full rehash,
     * so no single change needs to be interpreted. Exceptions are caught here so they don't reach
     * the watcher.
     */
    private void onWatchEvent(@Nonnull FileWatcher.FileWatchEventType eventType, @Nullable Path path) {
        try {
            switch (eventType) {
                case REGISTER:
                case OVERFLOW:
                case CREATE:
                case MODIFY:
                case DELETE:
                    log.debug("Change in injectable dir detected, updating client.");
                    updateFiles();
                    break;
                default:
                    log.warnf(
                            "Received unknown watch event type '%s'",
                            Objects.toString(eventType));
            }
        }
        catch (Exception e) {
            log.error("Unable to handle file watch event", e);
        }
    }

    /**
     * A two-step hand-off: the scheduler only waits out the delay, then submits r to the executor
     * service, so the work itself runs on executor threads.
     */
    private void scheduleExecution(Runnable r, long delay, TimeUnit unit) {
        context.getScheduler()
               .schedule(() -> context.getExecutorService().submit(r), delay, unit);
    }

    public String clientHtml() {
        return currentClientHtml;
    }

    public String unsupportedHtml() {
        return unsupportedHtml;
    }

    /**
     * Rebuilds only when the contents hash changes. Editing head_top.txt changes the hash and
     * triggers updateClientHtml. Touching a file without changing its bytes gives an equal hash,
     * so nothing happens.
     */
    private synchronized void updateFiles() {
        try {
            String hash = hashInjectableDir();
            if (!currentDirectoryHash.equals(hash)) {
                // An empty hash means the folder is absent or has no visible files, so the bundled
                // page is restored.
                if ("".equals(hash)) {
                    currentClientHtml = defaultClientHtml;
                    currentDirectoryHash = "";
                }
                else {
                    updateClientHtml(hash);
                }
            }
        }
        catch (IOException ioe) {
            // On failure the previous page and hash are kept, so the next watch event retries the
            // whole update.
            log.warnf("Failed updating client html file!", ioe);
        }
    }

    /**
     * The hash covers every visible file in the tree, not just the four injectables, so a change
     * to any other file there also leads to a rebuild.
     */
    private synchronized String hashInjectableDir() throws IOException {
        File directory = injectablesDir.toAbsolutePath().toFile();
        String hash = "";

        if (directory.exists() && directory.isDirectory()) {
            List<FileInputStream> fileStreams = new ArrayList<>();
            collectFiles(directory, fileStreams);

            if (!fileStreams.isEmpty()) {
                try (SequenceInputStream sequenceInputStream = new SequenceInputStream(Collections.enumeration(
                        fileStreams))) {
                    // Only file bytes are hashed, with no names or boundaries. So a.txt holding
                    // "a" plus b.txt holding "b" hashes the same as one file holding "ab", and a
                    // rename that keeps the order changes nothing. The SequenceInputStream closes
                    // each file stream as it is used up.
                    hash = DigestUtils.md5Hex(sequenceInputStream);
                }
            }
            else {
                hash = "";
            }
        }
        else {
            hash = "";
        }
        return hash;
    }

    /**
     * Collects all the files in the given directory and any subdirectories, and adds them to a list in alphabetical order by name.
     *
     * @param directory        a directory to scan
     * @param fileInputStreams a place to collect all the FileInputStreams
     * @throws IOException if we fail to create FileInputStreams for each file
     */
    private static synchronized void collectFiles(File directory, List<FileInputStream> fileInputStreams) throws
            IOException {

        // make sure it is readable and a directory
        if (directory != null && directory.exists() && directory.isDirectory() && directory.canRead()) {
            // listFiles returns null on an I/O error, in which case this directory adds nothing.
            File[] files = directory.listFiles();

            if (files != null) {
                // Sorting by name fixes the stream order, and with it the hash, across calls. A
                // subdirectory's files are inserted depth-first at that subdirectory's sorted
                // position.
                Arrays.sort(files, Comparator.comparing(File::getName));
                for (File file : files) {
                    // Skip any hidden files
                    if (Files.isHidden(file.toPath())) {
                        continue;
                    }
                    // If the file is actually a directory, step inside and add its files first
                    if (file.isDirectory()) {
                        collectFiles(file, fileInputStreams);
                    }
                    else {
                        // Each stream opened here is left open for the caller to consume and
                        // close.
                        fileInputStreams.add(new FileInputStream(file));
                    }
                }
            }
        }
    }

    /**
     * Starts from defaultClientHtml and reads only the four INJECTABLES files directly inside the
     * folder. Files in subdirectories affect the hash but are never injected.
     */
    private synchronized void updateClientHtml(String newHash) {
        if (Files.exists(injectablesDir) && Files.isReadable(injectablesDir)) {
            String customClientHtml = defaultClientHtml;
            // Loop through all the values in the client template injections Map and
            // do find-n-replace on the custom client html
            for (Map.Entry<String, String> entry : INJECTABLES.entrySet()) {
                String filename = entry.getKey();
                String marker = entry.getValue();
                Path source = injectablesDir.resolve(filename);

                if (Files.exists(source) && Files.isReadable(source)) {
                    // Read in the contents of the source file
                    String contents;
                    try {
                        log.tracef("Reading contents of '%s' into client.", source.toString());
                        contents = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
                        // An empty file leaves its marker in place rather than removing it.
                        if (StringUtils.isNotEmpty(contents)) {
                            // String.replace swaps every occurrence, so a marker that appears
                            // twice receives the contents twice.
                            customClientHtml = customClientHtml.replace(marker, contents);
                        }

                    } catch (IOException ioe) {
                        // A read failure skips only this file; the other files still apply and the
                        // new hash is still stored, so unchanged contents won't be retried.
                        log.warnf("Failed reading client template file '%s'", source.toString(), ioe);
                    }

                }
            }

            // swap in the new client html
            currentClientHtml = customClientHtml;
            // Storing the hash only after the rebuild is what lets updateFiles skip identical
            // contents next time.
            currentDirectoryHash = newHash;
        }
        else {
            // Reached when the folder vanished or became unreadable after it was hashed; the
            // bundled page and an empty hash are restored.
            log.debug("No readable files detected client html.");
            currentClientHtml = defaultClientHtml;
            currentDirectoryHash = "";
        }
    }

    @Override
    protected void onStartup() {
        watcher.startup();
    }

    @Override
    protected void onShutdown() {
        watcher.shutdown();
    }

}
