/*
 * Connects page-level upload notices to one file upload component. onStartup subscribes to
 * FileUploadedToPageEvent on the page's event manager; each notice is matched against this
 * component's path, and on a match the file is wrapped and fired as an onFileReceived component
 * event. onShutdown drops the subscription, and scripts can ask the client to clear its uploads.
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

import java.util.List;
import java.util.Optional;

import org.apache.commons.fileupload.FileItem;

public class FileUploadModelDelegate extends ComponentModelDelegate {
    public static final String ID = "ia.input.fileupload";
    public static final String EVENT_NAME = "onFileReceived";

    private EventManager.Subscription fileUploadedSubscription;

    public FileUploadModelDelegate(Component component) {
        super(component);
    }

    @ScriptCallable
    public void clearUploads() {
        fireEvent("clearUploads", new JsonObject());
    }

    private void onFileUploaded(FileUploadedToPageEvent event) {
        View view = component.getView();
        if (view != null) {
            // The path is the view's mount path, a dot, then the component's address path, e.g.
            // "main" and "0:2" give "main.0:2"; notices for other paths are ignored, and nothing
            // fires without a view.
            String componentId = view.getId().mountPath + "." + component.getComponentAddressPath();

            if (componentId.equals(event.componentPath)) {
                UploadedFile file = new UploadedFile(event.file);
                component.fireEvent("component", EVENT_NAME, new FileUploadEvent(file));
            }
        }
    }

    @Override
    public void onStartup() {
        Page page = component.getPage();
        if (page != null) {
            // With no page at startup no subscription is made and the field stays null, which
            // onShutdown tolerates.
            fileUploadedSubscription = page.getPageEventManager().subscribe(FileUploadedToPageEvent.class, this::onFileUploaded);
        }
    }

    @Override
    public void onShutdown() {
        Optional.ofNullable(fileUploadedSubscription).ifPresent(EventManager.Subscription::unsubscribe);
    }

    public static class FileUploadedToPageEvent {
        private final String componentPath;
        private final FileItem file;

        public FileUploadedToPageEvent(String componentPath, List<FileItem> files) {
            this.componentPath = componentPath;
            // Only the first item is kept; an empty list throws IndexOutOfBoundsException here.
            this.file = files.get(0);
        }
    }

    public static class FileUploadEvent {
        public final UploadedFile file;

        public FileUploadEvent(UploadedFile file) {
            this.file = file;
        }
    }
}
