package com.garvozo.perspective.gateway.files;

import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.sched.SchedulerAbstraction;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import org.apache.log4j.Level;

/**
 * Watches a directory tree by polling a WatchService on the scheduler every ten seconds instead of
 * blocking a thread. It waits for the path to exist, then reports REGISTER once the tree is
 * registered, and then reports changes.
 */
public class FileWatcher extends AbstractLifecycle {
    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "FileWatcher");

    private final FileSystem fileSystem;
    private final Path pathToWatch;
    private final SchedulerAbstraction scheduler;
    private final BiConsumer<FileWatchEventType, Path> listener;
    private WatchService watcher;

    public FileWatcher(@Nonnull FileSystem fileSystem,
                       @Nonnull Path pathToWatch,
                       @Nonnull SchedulerAbstraction scheduler,
                       @Nonnull BiConsumer<FileWatchEventType, Path> listener) {
        this.fileSystem = fileSystem;
        this.pathToWatch = pathToWatch;
        this.scheduler = scheduler;
        this.listener = listener;
    }

    public enum FileWatchEventType {
        CREATE,
        DELETE,
        MODIFY,
        OVERFLOW,
        REGISTER
    }

    // Runs the task once after a fixed delay of ten seconds
    private void scheduleTask(Runnable runnable) {
        scheduler.schedule(runnable, 10, TimeUnit.SECONDS);
    }

    @Override
    protected void onStartup() {
        try {
            watcher = fileSystem.newWatchService();
            log.debugf("Starting FileWatcher for path %s", pathToWatch.toString());
            // Only this first check runs on the startup thread; every later check and poll is
            // scheduled.
            checkIfPathToWatchIsReady();
        }
        catch (IOException e) {
            // If no watch service can be created, nothing is scheduled and the watcher stays idle
            // until the next startup.
            log.errorf("Unable to initialize WatchService: %s", e);
        }
    }

    @Override
    protected void onShutdown() {
        log.debugf("Shutting down FileWatcher for path %s", pathToWatch.toString());
        closeWatcher();
    }

    // Schedule the next check for changes to occur after a certain delay, by calling scheduleTask
    private void scheduleNext() {
        log.trace("Scheduling next file change check");
        scheduleTask(this::processFileChanges);
    }

    /**
     * Raw Kind so that it can be used as a method reference over events of any type.
     */
    private static boolean isOverflow(WatchEvent.Kind kind) {
        return kind == StandardWatchEventKinds.OVERFLOW;
    }

    // Stop watching for changes
    private void closeWatcher() {
        try {
            if (watcher != null) {
                watcher.close();
            }
        }
        catch (Exception ex) {
            LogUtil.logOncePerMinute(log, Level.ERROR, Level.DEBUG, "Unable to close WatchService.", ex);
        }
    }

    private boolean pathExistsAndIsDirectory(Path path) {
        return (Files.exists(path) && Files.isDirectory(path));
    }

    /**
     * Repeats every ten seconds until the path is a directory or the watcher stops; each scheduled
     * task schedules at most one follow-up, so only one chain is ever pending.
     */
    private void checkIfPathToWatchIsReady() {
        // Check if the parent FileWatcher is still running. If not, stop here and do not schedule any more checks
        if (!isRunning()) {
            log.debug("The path will be checked no longer: the FileWatcher is not running.");
            return;
        }

        // Check if the path to watch now exists and is a directory
        if (pathExistsAndIsDirectory(pathToWatch)) {
            log.debugf("Path %s exists and it is a directory. The path will now be watched for changes.", pathToWatch.toString());

            // If the directory exists and is a directory, we can register it and all subdirectories
            try {
                registerAllDirectories(pathToWatch);
                // Fires once per successful registration and carries a null path. It is sent again
                // after each recovery from an invalid key or a closed service.
                listener.accept(FileWatchEventType.REGISTER, null);
                scheduleNext();
            }
            catch (Exception e) {
                LogUtil.logOncePerMinute(log, Level.ERROR, Level.DEBUG,
                    String.format("Unable to start watching path %s - scheduling next check.", pathToWatch.toString()), e);
                // Stop watching for changes using the current watcher
                closeWatcher();
                try {
                    watcher = fileSystem.newWatchService();
                }
                catch (IOException ex) {
                    log.errorf("Unable to initialize WatchService: %s", ex);
                }
                // Schedule the next check
                scheduleTask(this::checkIfPathToWatchIsReady);
            }
            return;
        }

        // The path does not exist, or it exists but it is not a directory
        log.debugf("Path %s does not exist or it is not a directory. Scheduling next check.", pathToWatch.toString());

        scheduleTask(this::checkIfPathToWatchIsReady);
    }

    /**
     * A failure partway through the walk is logged and swallowed, so some subdirectories can stay
     * unwatched without the caller knowing.
     */
    private void registerAllDirectories(Path start) {
        try {
            Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Every directory gets its own key, so one directory's events all come back on
                    // one key, relative to that directory.
                    dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.OVERFLOW);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException e) {
            log.errorf("Failed to register directories: %s", e);
        }
    }

    private void processWatchEvent(WatchKey watchKey, WatchEvent<?> watchEvent) {
        // The filename is the context of the event, and the directory to watch is the watchable of the watchKey
        Path context = (Path) watchEvent.context();
        Path watchedDir = (Path) watchKey.watchable();

        // Make a path from the directory being watched and the context of the event
        Path fullPath = watchedDir.resolve(context);
        WatchEvent.Kind kind = watchEvent.kind();

        if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
            log.debugf("Path %s was deleted.", fullPath.toString());
            listener.accept(FileWatchEventType.DELETE, fullPath);
        }
        else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
            log.debugf("Path %s was created.", fullPath.toString());
            listener.accept(FileWatchEventType.CREATE, fullPath);

            // A directory created and then removed before this check is reported as CREATE but is
            // not registered.
            if (pathExistsAndIsDirectory(fullPath)) {
                // Register the new directory and all its subdirectories so changes inside them are watched too
                registerAllDirectories(fullPath);
            }
        }
        else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
            log.debugf("Path %s was modified.", fullPath.toString());
            listener.accept(FileWatchEventType.MODIFY, fullPath);
        }
        else {
            log.warnf("Ignoring unexpected kind of watch event %s", watchEvent.kind().name());
        }
    }

    /**
     * Runs when a key can no longer be reset, for example because its directory was deleted. In
     * every case except shutdown, the path is checked again, so watching resumes once the
     * directory comes back.
     */
    private void handleInvalidWatchKey() {
        // Check if the parent FileWatcher is not running anymore. In that case, do not schedule more checks
        if (!isRunning() ) {
            log.infof("Watch key is invalid, likely because the FileWatcher was shut down. The watched path %s will not be watched for further changes.", pathToWatch.toString());
            return;
        }

        if (!pathExistsAndIsDirectory(pathToWatch)) {
            log.infof("The watched path %s was deleted or is no longer a directory. Once the path is re-created as a directory, watching the path will resume.", pathToWatch.toString());
        }

        // Keep checking until the path can be watched again
        scheduleTask(this::checkIfPathToWatchIsReady);
    }

    private void processWatchKey(@Nonnull WatchKey watchKey) {
        // Process the pending events for the watchKey
        List<WatchEvent<?>> watchEvents = watchKey.pollEvents();
        log.debugf("There are %d file changes since the last check", watchEvents.size());

        // On overflow, notify the listener once instead of processing the individual events
        if (watchEvents.stream().map(WatchEvent::kind).anyMatch(FileWatcher::isOverflow)) {
            log.debug("Received overflow watch event.");
            listener.accept(FileWatchEventType.OVERFLOW, null);
        }
        else {
            // Iterate on all WatchEvent objects for the current watchKey, and process them
            watchEvents.forEach(watchEvent -> processWatchEvent(watchKey, watchEvent));
        }

        // Reset the key. If key cannot be re-queued, stop watching it because it is not valid anymore.
        if (watchKey.reset()) {
            scheduleNext();
        }
        else {
            handleInvalidWatchKey();
        }

    }

    /**
     * Only one key is handled per run, so when several directories have changes, each waits a
     * further ten seconds.
     */
    private void processFileChanges() {
        log.tracef("Processing file changes for '%s'", pathToWatch.toString());

        // Try to get the next pending key without blocking
        WatchKey watchKey;
        try {
            // Throws NullPointerException when startup could not create the watch service.
            watchKey = watcher.poll();
        }
        catch (ClosedWatchServiceException e) {
            log.debugf("The file watch service for '%s' is closed. Attempting to restart the watch service.", pathToWatch.toString());
            scheduleTask(this::checkIfPathToWatchIsReady);
            return;
        }

        // If no key is returned, there are no changes in the watched directories; schedule the next check.
        if (watchKey == null) {
            log.tracef("No changes available in '%s' for this iteration.", pathToWatch.toString());
            scheduleNext();
            return;
        }

        processWatchKey(watchKey);
    }
}
