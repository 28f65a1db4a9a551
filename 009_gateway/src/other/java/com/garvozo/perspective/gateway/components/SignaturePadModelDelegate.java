/*
 * Connects a signature-pad component to scripts and page events. Scripts call clearSignature or
 * submitSignature, which fire events with empty payloads through the inherited fireEvent.
 * onStartup subscribes onSignatureSubmitted to SignatureSubmittedPageEvent on the page's event
 * manager, and onShutdown removes that subscription. When a page event's component path matches
 * this component, the uploaded file is wrapped in a SubmittedSignatureEvent carrying both the file
 * and a base64 data URI, then fired as the component's onSignatureSubmitted event.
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

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.fileupload.FileItem;

public class SignaturePadModelDelegate extends ComponentModelDelegate {

    public static final String ID = "ia.input.signature-pad";
    public static final String EVENT_NAME = "onSignatureSubmitted";

    public SignaturePadModelDelegate(Component component) {
        super(component);
    }

    /**
     * Set only when onStartup finds a page; it stays null otherwise, which is why onShutdown
     * checks it before unsubscribing.
     */
    private EventManager.Subscription signatureSubmittedSubscription;

    @ScriptCallable
    public void clearSignature() {
        fireEvent("clearSignature", new JsonObject());
    }

    @ScriptCallable
    public void submitSignature() {
        fireEvent("submitSignature", new JsonObject());
    }

    public static class SignatureSubmittedPageEvent {

        private final String componentPath;
        private final FileItem signature;

        public SignatureSubmittedPageEvent(String componentPath, List<FileItem> files) {
            this.componentPath = componentPath;
            // Only the first uploaded file is kept; an empty list makes get(0) throw
            // IndexOutOfBoundsException, so no event object is created.
            this.signature = files.get(0);
        }
    }

    public static class SubmittedSignatureEvent {

        public final String signature;
        public final UploadedFile signatureFile;

        public SubmittedSignatureEvent(SignatureSubmittedPageEvent event) throws IOException {
            this.signatureFile = new UploadedFile(event.signature);
            // The result is a data URI built from the file's content type and base64 bytes, for
            // example "data:image/png;base64," followed by the encoded image.
            this.signature = "data:" + event.signature.getContentType() + ";base64," +
                             Base64.encodeBytes(signatureFile.getBytes());
        }
    }

    public void onSignatureSubmitted(SignatureSubmittedPageEvent event) {
        View view = component.getView();
        if (view != null) {
            // Every delegate on the page receives each page event, so the view's mount path plus
            // "." plus this component's address path is compared with the event's path to pick out
            // the pad it belongs to.
            String componentId = view.getId().mountPath + "." + component.getComponentAddressPath();
            if (componentId.equals(event.componentPath)) {
                try {
                    component.fireEvent(
                        "component",
                        "onSignatureSubmitted",
                        new SubmittedSignatureEvent(event)
                    );
                } catch (IOException ex) {
                    // An IOException from reading the uploaded file is logged with the event name,
                    // and no component event is fired.
                    component.getLogger().warnf("Unable to fire '%s' event.", EVENT_NAME, ex);
                }
            }
        }
    }

    @Override
    public void onStartup() {
        Page page = component.getPage();
        if (page != null) {
            // Without a page, no subscription is made, so signature submissions for this component
            // are never received.
            signatureSubmittedSubscription = page
                .getPageEventManager()
                .subscribe(SignatureSubmittedPageEvent.class, this::onSignatureSubmitted);
        }
    }

    @Override
    public void onShutdown() {
        // Unsubscribes only if onStartup created a subscription, so shutting down without a page
        // makes no call.
        Optional.ofNullable(signatureSubmittedSubscription).ifPresent(EventManager.Subscription::unsubscribe);
    }
}
