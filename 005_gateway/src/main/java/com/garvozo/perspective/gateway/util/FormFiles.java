package com.garvozo.perspective.gateway.util;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.components.common.UploadedFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/// Groups multipart file parts into a per-field map. Taking the multipart list as an input
/// rather than reading the request directly keeps this helper independent of the servlet
/// request.
public final class FormFiles {

    private static final LoggerEx log = LogUtil.getLogger("FormFiles");

    private FormFiles() {
    }

    /// Groups the parts by their owning field id (via `fileIdIndex`) and wraps each into an
    /// [UploadedFile]. Parts whose `fileId` is not in the index are dropped with a warning;
    /// this indicates multipart content that does not correspond to any field in the
    /// submission.
    public static Map<String, List<UploadedFile>> groupByField(
        List<UploadedFilePart> parts,
        Map<String, FileSubmissionIndex.FieldFileEntry> fileIdIndex
    ) {
        // A LinkedHashMap keeps fields in the order their first file part arrived.
        Map<String, List<UploadedFile>> fileMap = new LinkedHashMap<>();
        for (UploadedFilePart part : parts) {
            // The stored trueName, not anything on the part, becomes the uploaded file's name.
            FileSubmissionIndex.FieldFileEntry entry = fileIdIndex.get(part.fileId());
            if (entry == null) {
                log.warnf("Multipart file id has no matching submission entry: %s", part.fileId());
                continue;
            }
            // Only fields with at least one matching part get a key, so a field whose files were
            // all removed is absent rather than mapped to an empty list.
            fileMap.computeIfAbsent(entry.fieldId(), k -> new ArrayList<>()).add(
                new UploadedFile(entry.trueName(), part.size(), part.contentType(), part.deferredContent())
            );
        }
        return fileMap;
    }

    /// Closes every [UploadedFile] in `files`. No-ops on null input so callers can pass a
    /// possibly-null map without a guard.
    public static void closeAll(@Nullable Map<String, List<UploadedFile>> files) {
        if (files == null) {
            return;
        }
        for (List<UploadedFile> list : files.values()) {
            for (UploadedFile file : list) {
                // A failing close stops the loop and leaves the remaining files open.
                file.close();
            }
        }
    }
}
