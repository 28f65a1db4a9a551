/*
 * Connects a signature pad component to page-level signature submissions and gives scripts two
 * commands for it. clearSignature and submitSignature fire events with empty payloads. On startup
 * the delegate subscribes to SignatureSubmittedPageEvent on the page's event manager. An event
 * addressed to this component becomes a SubmittedSignatureEvent that holds the signature both as
 * an UploadedFile and as a base64 data URI, and is fired as onSignatureSubmitted. The subscription
 * is released on shutdown.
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

import jakarta.servlet.http.Part;

import java.io.IOException;
import java.util.Optional;

public class SignaturePadModelDelegate extends ComponentModelDelegate {

    public static final String EVENT_NAME = "onSignatureSubmitted";
    public static final String ID = "ia.input.signature-pad";

    private EventManager.Subscription signatureSubmittedSubscription;


    public SignaturePadModelDelegate(Component component) {
        super(component);
    }


    @ScriptCallable
    public void clearSignature() {
        fireEvent("clearSignature", new JsonObject());
    }


    @ScriptCallable
    public void submitSignature() {
        fireEvent("submitSignature", new JsonObject());
    }


    public void onSignatureSubmitted(SignatureSubmittedPageEvent event) {
        View view = component.getView();
        // The address is the view mount path, a dot, then the component address path, compared
        // exactly with the path the submitter recorded; events for any other component are
        // ignored.
        String componentId = view.getId().mountPath + "." + component.getComponentAddressPath();

        // check if this component submitted the file
        if (componentId.equals(event.componentPath)) {

            // Building the event reads the part's bytes, which can throw IOException; that failure
            // is logged as a warning and no event is fired.
            try {
                // bubble event to components from model
                component.fireEvent(
                    "component",
                    EVENT_NAME,
                    new SubmittedSignatureEvent(event)
                );
            } catch (IOException ex) {
                component.getLogger().warnf("Unable to fire '%s' event.", EVENT_NAME, ex);
            }
        }
    }


    @Override
    public void onStartup() {
        Page page = component.getPage();
        signatureSubmittedSubscription = page.getPageEventManager()
            .subscribe(SignatureSubmittedPageEvent.class, this::onSignatureSubmitted);
    }


    @Override
    public void onShutdown() {
        // Null-safe because onStartup may never have run.
        Optional.ofNullable(signatureSubmittedSubscription).ifPresent(EventManager.Subscription::unsubscribe);
    }


    public static class SignatureSubmittedPageEvent {

        private final String componentPath;
        private final Part signature;

        public SignatureSubmittedPageEvent(String componentPath, Part part) {
            this.componentPath = componentPath;
            this.signature = part;
        }

    }


    /**
     * Holds the same signature in two forms: a data URI string for direct display and the uploaded
     * file wrapper.
     */
    public static class SubmittedSignatureEvent {

        public final String signature;
        public final UploadedFile signatureFile;

        public SubmittedSignatureEvent(SignatureSubmittedPageEvent event) throws IOException {
            signatureFile = new UploadedFile(event.signature);
            // The part is read once into signatureFile and the data URI reuses those bytes, so
            // both fields describe the same content; for a part of type image/png the string
            // starts with "data:image/png;base64,".
            signature = "data:" + event.signature.getContentType() + ';' + "base64," + Base64.encodeBytes(signatureFile.getBytes());
        }

    }

}
