// Stand-in for the host platform's com.garvozo.ignition.common.sqltags.history.annotations.Annotation (not in the repository).
package com.garvozo.ignition.common.sqltags.history.annotations;

import com.garvozo.ignition.common.QualifiedPath;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.UUID;

/**
 * A note on a tag's history: a path, a time range, a type and free data. Stored annotations have a storage
 * id; a deleted annotation, once stored, is removed.
 */
public class Annotation {

    private final QualifiedPath path;
    private UUID storageId;
    private final Date rangeStart;
    private final Date rangeEnd;
    private final String type;
    private final String data;
    private boolean deleted;
    private Date lastUpdated;

    public Annotation(QualifiedPath path, UUID storageId, Date rangeStart, Date rangeEnd, String type, String data) {
        this.path = path;
        this.storageId = storageId;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.type = type;
        this.data = data;
    }

    /** Reads the form the chart sends: path, storageId, rangeStart, rangeEnd (epoch ms), type, data, deleted. */
    public static Annotation fromJson(JsonElement element) {
        JsonObject o = element.getAsJsonObject();
        QualifiedPath path = has(o, "path") ? QualifiedPath.parseSafe(o.get("path").getAsString()) : null;
        UUID storageId = has(o, "storageId") ? UUID.fromString(o.get("storageId").getAsString()) : null;
        Date start = has(o, "rangeStart") ? new Date(o.get("rangeStart").getAsLong()) : null;
        Date end = has(o, "rangeEnd") ? new Date(o.get("rangeEnd").getAsLong()) : null;
        Annotation a = new Annotation(path, storageId, start, end,
            has(o, "type") ? o.get("type").getAsString() : null, has(o, "data") ? o.get("data").getAsString() : null);
        a.deleted = has(o, "deleted") && o.get("deleted").getAsBoolean();
        return a;
    }

    private static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    public QualifiedPath getPath() {
        return path;
    }

    public UUID getStorageId() {
        return storageId;
    }

    public void setStorageId(UUID storageId) {
        this.storageId = storageId;
    }

    public boolean hasStorageId() {
        return storageId != null;
    }

    public Date getRangeStart() {
        return rangeStart;
    }

    public Date getRangeEnd() {
        return rangeEnd;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public void delete() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setLastUpdated() {
        lastUpdated = new Date();
    }
}
