/*
 * Connects a file upload component to page-level upload events and gives scripts a way to clear
 * it. On startup the delegate subscribes to FileUploadedToPageEvent on the page's event manager.
 * It compares each event's component path with this component's own address, and on a match fires
 * onFileReceived on the component with the uploaded part wrapped as an UploadedFile. The
 * subscription is dropped on shutdown.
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

import jakarta.servlet.http.Part;

import java.util.Optional;

public class FileUploadModelDelegate extends ComponentModelDelegate {

    public static final String ID = "ia.input.fileupload";
    public static final String EVENT_NAME = "onFileReceived";

    private EventManager.Subscription fileUploadedSubscription;


    public FileUploadModelDelegate(Component component) {
        super(component);
    }


    @ScriptCallable
    public void clearUploads() {
        // Fires the clearUploads event with an empty JSON payload; the delegate keeps no upload
        // state of its own to clear.
        fireEvent("clearUploads", new JsonObject());
    }


    private void onFileUploaded(FileUploadedToPageEvent event) {
        View view = component.getView();
        // Builds the address the uploader must have put in the event: the view's mount path, a
        // dot, then the component's address path, so mount path "A" and address "B" give "A.B".
        // Events for other components on the page fail the comparison below and are ignored.
        String componentId = view.getId().mountPath + "." + component.getComponentAddressPath();

        // check if this component submitted the file
        if (componentId.equals(event.componentPath)) {

            UploadedFile file = new UploadedFile(event.file);

            // bubble event to components from model
            component.fireEvent(
                "component",
                EVENT_NAME,
                new FileUploadEvent(file)
            );
        }
    }


    @Override
    public void onStartup() {
        Page page = component.getPage();
        fileUploadedSubscription = page.getPageEventManager().subscribe(FileUploadedToPageEvent.class, this::onFileUploaded);
    }


    @Override
    public void onShutdown() {
        // The subscription is null if onStartup never ran, hence the null-safe unsubscribe.
        Optional.ofNullable(fileUploadedSubscription).ifPresent(EventManager.Subscription::unsubscribe);
    }


    /**
     * Carries the raw uploaded part and the target component address; its private fields are read
     * by the enclosing delegate when matching and wrapping.
     */
    public static class FileUploadedToPageEvent {

        private final String componentPath;
        private final Part file;

        public FileUploadedToPageEvent(String componentPath, Part file) {
            this.componentPath = componentPath;
            this.file = file;
        }

    }


    public static class FileUploadEvent {

        public final UploadedFile file;

        public FileUploadEvent(UploadedFile file) {
            this.file = file;
        }

    }

}
