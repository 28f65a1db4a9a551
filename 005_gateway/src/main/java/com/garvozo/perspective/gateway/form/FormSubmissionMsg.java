/*
 * Carries one form submission: the handler and form names, its id, JSON data, form, session and
 * page contexts, and pending and retry flags. Uploaded files are transient and are attached
 * afterwards through setFiles, which groups file parts by form field using an index built from the
 * submission data.
 */
package com.garvozo.perspective.gateway.form;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.gateway.components.common.UploadedFile;
import com.garvozo.perspective.gateway.util.FileSubmissionIndex;
import com.garvozo.perspective.gateway.util.FormFiles;
import com.garvozo.perspective.gateway.util.UploadedFilePart;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public class FormSubmissionMsg {

    public static final String PROTOCOL = "form-submission";
    private String handler;
    private String name;
    private boolean pending;
    private UUID id;
    private JsonObject data;
    /**
     * Null when no file parts were supplied. It is never set to an empty map.
     */
    private transient @Nullable Map<String, List<UploadedFile>> files;
    private JsonObject formContext;
    private  JsonObject sessionContext;
    private JsonObject pageContext;
    private boolean retry;

    public String getHandler() {
        return handler;
    }

    public String getName() {
        return name;
    }

    public boolean getPending() {
        return pending;
    }

    public UUID getId() {
        return id;
    }

    public JsonObject getData() {
        return data;
    }

    public @Nullable Map<String, List<UploadedFile>> getFiles() {
        return files;
    }

    public JsonObject getFormContext() {
        return formContext;
    }

    public JsonObject getSessionContext() {
        return sessionContext;
    }

    public JsonObject getPageContext() {
        return pageContext;
    }

    public boolean getRetry() {
        return retry;
    }

    /**
     * Both a null list and an empty list leave files null. Otherwise the grouping index is built
     * from this.data, so data must already be set when this is called.
     */
    public void setFiles(@Nullable List<UploadedFilePart> parts) {
        if (parts == null || parts.isEmpty()) {
            this.files = null;
            return;
        }

        this.files = FormFiles.groupByField(parts, FileSubmissionIndex.buildFromSubmission(this.data));
    }

    @Override
    public String toString() {
        return "FormSubmissionMsg{" +
            "id='" + id + '\'' +
            ", handler='" + handler + '\'' +
            ", name='" + name + '\'' +
            ", pending='" + pending + '\'' +
            ", data='" + data + '\'' +
            ", files='" + files + '\'' +
            ", formContext='" + formContext + '\'' +
            ", sessionContext='" + sessionContext + '\'' +
            ", pageContext='" + pageContext + '\'' +
            ", retry='" + retry + '\'' +
            '}';
    }
}
