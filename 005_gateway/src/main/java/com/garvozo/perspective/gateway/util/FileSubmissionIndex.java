package com.garvozo.perspective.gateway.util;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/// Builds the `fileId -> (fieldId, trueName)` index for a request's file uploads, either
/// from the full submission state ([#buildFromSubmission]) or from a single field's value
/// ([#buildFromChange]). The resulting map is consumed by [FormFiles#groupByField] to
/// attribute each multipart file part to the right field.
///
/// Accepts a null `data` argument rather than throwing so callers can uniformly invoke
/// the builder without null-checking the request body.
public final class FileSubmissionIndex {

    private static final LoggerEx log = LogUtil.getLogger("FileSubmissionIndex");

    private FileSubmissionIndex() {
    }

    public record FieldFileEntry(String fieldId, String trueName) {
    }

    /// Builds the lookup map from a full submission.
    /// Iterates each top-level field, every file-component-shaped array value contributes
    /// `(fileId -> (fieldId, trueName))` entries; non-file values are ignored.
    public static Map<String, FieldFileEntry> buildFromSubmission(JsonObject data) {
        // An empty map, not null, is returned for a null body so callers can look up ids without a
        // guard.
        Map<String, FieldFileEntry> index = new HashMap<>();
        if (data == null) {
            return index;
        }

        for (var entry : data.entrySet()) {
            ingestFieldValue(index, entry.getKey(), entry.getValue());
        }

        return index;
    }

    /// Builds the lookup map for a single field's value. The `value` is expected to be an
    /// array of `{id, name, ...}` descriptors, or an empty array if the user removed all
    /// files. Fields whose value is not a file array produce an empty index.
    public static Map<String, FieldFileEntry> buildFromChange(String fieldId, @Nullable JsonElement value) {
        Map<String, FieldFileEntry> index = new HashMap<>();
        ingestFieldValue(index, fieldId, value);
        return index;
    }

    /**
     * Non-array values, non-object items and items missing id or name, or with JSON null there,
     * are skipped silently rather than rejected.
     */
    private static void ingestFieldValue(Map<String, FieldFileEntry> index, String fieldId, @Nullable JsonElement value) {
        if (value == null || !value.isJsonArray()) {
            return;
        }
        for (JsonElement item : value.getAsJsonArray()) {
            if (item == null || !item.isJsonObject()) {
                continue;
            }

            JsonObject meta = item.getAsJsonObject();
            JsonElement idEl = meta.get("id");
            JsonElement nameEl = meta.get("name");
            if (idEl == null || idEl.isJsonNull() || nameEl == null || nameEl.isJsonNull()) {
                continue;
            }

            // The id is read with getAsString, so a numeric id such as 7 becomes the key "7" and
            // must match the multipart file id in that form.
            String fileId = idEl.getAsString();
            // putIfAbsent keeps the first field that claimed a file id, across fields as well as
            // within one field's array.
            FieldFileEntry existing = index.putIfAbsent(fileId, new FieldFileEntry(fieldId, nameEl.getAsString()));
            if (existing != null) {
                // Keep the first entry; log so the duplicate is diagnosable.
                log.warnf("Duplicate FileId in submission index: %s", fileId);
            }
        }
    }
}
