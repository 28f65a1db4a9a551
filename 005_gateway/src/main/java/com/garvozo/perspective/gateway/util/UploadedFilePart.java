package com.garvozo.perspective.gateway.util;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;

/// Record wrapping a single multipart file part. `fileId` matches the lookup key produced
/// by [FileSubmissionIndex]; `deferredContent` holds the actual bytes (in-memory or
/// temp-file-backed, depending on size).
///
/// Owns `deferredContent`: closing this record closes the stream and removes any backing
/// temporary file.
public record UploadedFilePart(String fileId, String contentType, long size,
                               DeferredFileOutputStream deferredContent) implements AutoCloseable {
    @Override
    public void close() {
        // Only file-backed streams have a temp file to delete.
        IOUtils.closeQuietly(deferredContent);
        // An in-memory stream has no backing file, so there is nothing to delete.
        if (!deferredContent.isInMemory()) {
            FileUtils.deleteQuietly(deferredContent.getFile());
        }
    }
}
