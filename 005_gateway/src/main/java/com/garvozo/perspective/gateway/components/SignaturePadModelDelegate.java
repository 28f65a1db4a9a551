/*
 * Routes page-level signature submissions to the signature pad component whose path matches, and
 * exposes script methods that send empty "clearSignature" and "submitSignature" payloads to the
 * client. onStartup subscribes to SignatureSubmittedPageEvent. The handler rebuilds the component
 * path on each event, claims the deferred content once, and fires onSignatureSubmitted with a
 * SubmittedSignatureEvent. That event holds both the UploadedFile and a base64 data URI of its
 * bytes. A failure while reading the bytes is logged and nothing fires. Content that is never
 * claimed is closed, and its temp file deleted, by the page event's close().
 */
package com.garvozo.perspective.gateway.components;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.ScriptCallable;
import com.garvozo.perspective.gateway.api.View;
import com.garvozo.perspective.gateway.components.common.UploadedFile;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;

public class SignaturePadModelDelegate
    extends ComponentModelDelegate {

    public static final String EVENT_NAME = "onSignatureSubmitted";

    public static final String ID = "ia.input.signature-pad";

    /**
     * Null until onStartup runs; onShutdown guards against that with Optional.
     */
    private EventManager.Subscription signatureSubmittedSubscription;

    public SignaturePadModelDelegate(Component component) {
        super(component);
    }

    /**
     * Accepts no arguments and calls no setters/getters. So fire and return no value.
     */
    @ScriptCallable
    public void clearSignature() {
        fireEvent("clearSignature", new JsonObject());
    }

    /**
     * Accepts no arguments and calls no setters/getters. So fire and return no value.
     */
    @ScriptCallable
    public void submitSignature() {
        fireEvent("submitSignature", new JsonObject());
    }

    /**
     * Every subscribed delegate on the page sees each submission, so the path comparison picks the
     * owner: mount path "a" and address path "b" give "a.b".
     */
    public void onSignatureSubmitted(SignatureSubmittedPageEvent event) {
        View view = this.component.getView();
        String expectedFormId = view.getId().mountPath + "." + this.component.getComponentAddressPath();

        if (expectedFormId.equals(event.componentPath)) {
            DeferredFileOutputStream file = event.claimContent();

            if (file != null) { // null when the content has already been claimed
                // The IOException comes from reading the content bytes inside the
                // SubmittedSignatureEvent constructor. It is logged with the event name, and no
                // script event is fired.
                try {
                    this.component.fireEvent(
                        "component",
                        EVENT_NAME,
                        new SubmittedSignatureEvent(event.name, event.size, event.contentType, file)
                    );
                } catch (IOException e) {
                    this.component.getLogger().warnf("Unable to fire '%s' event.", EVENT_NAME, e);
                }
            }
        }
    }

    @Override
    public void onStartup() {
        Page page = this.component.getPage();
        this.signatureSubmittedSubscription =
            page.getPageEventManager().subscribe(SignatureSubmittedPageEvent.class, this::onSignatureSubmitted);
    }

    @Override
    public void onShutdown() {
        Optional.ofNullable(this.signatureSubmittedSubscription).ifPresent(EventManager.Subscription::unsubscribe);
    }

    /**
     * Exposes the signature two ways: as an UploadedFile, and as a data URI string that can be
     * used without reading the file.
     */
    public static class SubmittedSignatureEvent implements AutoCloseable {
        public final String signature;
        public final UploadedFile signatureFile;

        public SubmittedSignatureEvent(
            String name,
            long size,
            String contentType,
            DeferredFileOutputStream deferredContent
        ) throws IOException {
            this.signatureFile = new UploadedFile(name, size, contentType, deferredContent);
            // The whole content is read into memory to build the URI. For a content type of
            // "image/png" the result starts with "data:image/png;base64," followed by the encoded
            // bytes.
            this.signature = "data:" + contentType + ";base64," + Base64.encodeBytes(this.signatureFile.getBytes());
        }

        /**
         * Releases the claimed content through the UploadedFile, which owns it from construction
         * on.
         */
        @Override
        public void close() {
            this.signatureFile.close();
        }
    }

    public static class SignatureSubmittedPageEvent implements AutoCloseable {

        private final String componentPath;
        private final String name;
        private final long size;
        private final String contentType;
        private final DeferredFileOutputStream deferredContent;

        /**
         * Flips once from false to true, so the content is handed out to at most one handler even
         * when several handlers run concurrently.
         */
        private final AtomicBoolean claimed = new AtomicBoolean(false);

        public SignatureSubmittedPageEvent(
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
         * Returns the stream to the first caller and null to every later caller; the handler
         * treats null as already taken.
         */
        public DeferredFileOutputStream claimContent() {
            return this.claimed.compareAndSet(false, true) ? this.deferredContent : null;
        }

        /**
         * Runs cleanup only when no handler claimed the content; claimed content is released by
         * SubmittedSignatureEvent.close().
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
