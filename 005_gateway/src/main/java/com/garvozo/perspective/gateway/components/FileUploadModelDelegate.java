/*
 * Hands each file uploaded to a page to the one upload component whose path matches, and exposes a
 * script method that tells the client to clear its uploads. On startup the delegate subscribes to
 * FileUploadedToPageEvent on the page's event manager. For a matching event it claims the deferred
 * content and fires "onFileReceived" with a FileUploadEvent that wraps an UploadedFile. The atomic
 * claim flag means the content goes to at most one handler. Content that is never claimed is
 * closed, and its temp file deleted, by the page event's own close().
 */
package com.garvozo.perspective.gateway.components;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.ScriptCallable;
import com.garvozo.perspective.gateway.api.View;
import com.garvozo.perspective.gateway.components.common.UploadedFile;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;

public class FileUploadModelDelegate
    extends ComponentModelDelegate {

    public static final String ID = "ia.input.fileupload";
    public static final String EVENT_NAME = "onFileReceived";

    /**
     * Set in onStartup and null until then, which is why onShutdown wraps it in Optional before
     * unsubscribing.
     */
    private EventManager.Subscription fileUploadedSubscription;

    public FileUploadModelDelegate(Component component) {
        super(component);
    }

    @ScriptCallable
    public void clearUploads() {
        // Function accepts no arguments and calls no getters/setters on args. Pass an empty payload.
        fireEvent("clearUploads", new JsonObject());
    }

    /**
     * Every delegate subscribed on the page receives every upload event, so this handler filters
     * by path. The expected path is the view mount path, a dot, then the component address path:
     * mount path "a" and address path "b" give "a.b".
     */
    private void onFileUploaded(FileUploadedToPageEvent event) {
        View view = this.component.getView();
        String expectedFormId = view.getId().mountPath + "." + this.component.getComponentAddressPath();

        if (expectedFormId.equals(event.componentPath)) {
            // After a successful claim the stream belongs to the UploadedFile built below, and the
            // page event's close() no longer touches it.
            DeferredFileOutputStream file = event.claimContent();

            if (file != null) { // null when the content has already been claimed
                UploadedFile uploadedFile = new UploadedFile(event.name, event.size, event.contentType, file);
                this.component.fireEvent("component", EVENT_NAME, new FileUploadEvent(uploadedFile));
            }
        }

    }

    @Override
    public void onStartup() {
        Page page = this.component.getPage();
        this.fileUploadedSubscription =
            page.getPageEventManager().subscribe(FileUploadedToPageEvent.class, this::onFileUploaded);
    }

    @Override
    public void onShutdown() {
        Optional.ofNullable(this.fileUploadedSubscription)
            .ifPresent(EventManager.Subscription::unsubscribe);
    }

    /**
     * Closing this event closes the wrapped UploadedFile, which is how the claimed content is
     * released once the script event is done with it.
     */
    public static class FileUploadEvent implements AutoCloseable {
        public final UploadedFile file;

        public FileUploadEvent(UploadedFile file) {
            this.file = file;
        }

        @Override
        public void close() {
            this.file.close();
        }
    }

    public static class FileUploadedToPageEvent implements AutoCloseable {

        private final String componentPath;
        private final String name;
        private final long size;
        private final String contentType;
        private final DeferredFileOutputStream deferredContent;

        /**
         * Flips from false to true exactly once, so claimContent hands out the stream a single
         * time even when several handlers call it concurrently.
         */
        private final AtomicBoolean claimed = new AtomicBoolean(false);

        public FileUploadedToPageEvent(
            String componentPath,
            String name,
            long size,
            String contentType,
            DeferredFileOutputStream deferredContent
        ) {
            this.componentPath = componentPath;
            this.name = name;
            this.size = size;
            this.contentType = contentType;
            this.deferredContent = deferredContent;
        }

        /**
         * The first caller gets the stream and every later caller gets null; the handler treats
         * null as "already taken".
         */
        public DeferredFileOutputStream claimContent() {
            return this.claimed.compareAndSet(false, true) ? this.deferredContent : null;
        }

        /**
         * Cleans up only content that no handler claimed; once content is claimed, releasing it is
         * the claimer's job through FileUploadEvent.close().
         */
        @Override
        public void close() {
            if (!this.claimed.get()) {
                IOUtils.closeQuietly(this.deferredContent);

                // delete the temp file if the content was not kept in memory
                if (!this.deferredContent.isInMemory()) {
                    File file = this.deferredContent.getFile();
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }
}
