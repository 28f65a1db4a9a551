// Stand-in for the host platform's com.garvozo.ignition.common.tags.model.TagManager (not in the repository).
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tags kept in memory. A subscriber gets the current value at once (Bad_NotFound for a tag never
 * written) and every later write. Every value written is also kept, with its time, as the tag's history.
 * The stand-in host writes the project folder's {@code tags.json} at start ({@link #load}).
 */
public class TagManager {

    private final Map<TagPath, QualifiedValue> values = new ConcurrentHashMap<>();
    private final Map<TagPath, List<TagChangeListener>> listeners = new ConcurrentHashMap<>();
    private final Map<TagPath, List<QualifiedValue>> history = new ConcurrentHashMap<>();

    /**
     * Writes each tag of a file, {@code {"[provider]folder/tag": <starting value>...}}; nothing when the file does
     * not exist. A value is a String, Boolean, Integer, Long or Double, and an object or array stays a JSON element.
     */
    public void load(Path file) throws IOException {
        if (!Files.exists(file)) {
            return;
        }
        List<TagPath> paths = new ArrayList<>();
        List<Object> starting = new ArrayList<>();
        for (Map.Entry<String, JsonElement> tag : JsonParser.parseString(
            Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
            paths.add(TagPathParser.parse(tag.getKey()));
            starting.add(DocumentModel.fromJsonValue(tag.getValue()));
        }
        writeAsync(paths, starting, null);
    }

    /** The folders and tags directly under the path, among the tags that hold a value; under the empty path, their providers. */
    public CompletableFuture<com.garvozo.ignition.common.browsing.Results<com.garvozo.ignition.common.tags.browsing.NodeDescription>> browseAsync(
        TagPath path, com.garvozo.ignition.common.browsing.BrowseFilter filter) {
        String prefix = path.toStringFull();
        if (!prefix.isEmpty() && !prefix.endsWith("]") && !prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        Map<String, Boolean> children = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (TagPath tag : values.keySet()) {
            if (prefix.isEmpty()) {
                if (!tag.getSource().isEmpty()) {
                    children.put(tag.getSource(), true);
                }
                continue;
            }
            String full = tag.toStringFull();
            if (full.regionMatches(true, 0, prefix, 0, prefix.length()) && full.length() > prefix.length()) {
                String rest = full.substring(prefix.length());
                int slash = rest.indexOf('/');
                children.merge(slash < 0 ? rest : rest.substring(0, slash), slash >= 0, Boolean::logicalOr);
            }
        }
        List<com.garvozo.ignition.common.tags.browsing.NodeDescription> nodes = new ArrayList<>();
        children.forEach((name, folder) -> nodes.add(new com.garvozo.ignition.common.tags.browsing.NodeDescription(name,
            folder ? com.garvozo.ignition.common.tags.config.types.TagObjectType.Folder
                : com.garvozo.ignition.common.tags.config.types.TagObjectType.AtomicTag, null, null, folder)));
        return CompletableFuture.completedFuture(com.garvozo.ignition.common.browsing.Results.page(nodes, filter));
    }

    public CompletableFuture<Void> subscribeAsync(TagPath path, TagChangeListener listener) {
        listeners.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(listener);
        listener.tagChanged(new TagChangeEvent(path, read(path)));
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> subscribeAsync(List<TagPath> paths, List<? extends TagChangeListener> tagListeners) {
        for (int i = 0; i < paths.size(); i++) {
            subscribeAsync(paths.get(i), tagListeners.get(i));
        }
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> unsubscribeAsync(TagPath path, TagChangeListener listener) {
        List<TagChangeListener> list = listeners.get(path);
        if (list != null) {
            list.remove(listener);
        }
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> unsubscribeAsync(List<TagPath> paths, List<? extends TagChangeListener> tagListeners) {
        for (int i = 0; i < paths.size(); i++) {
            unsubscribeAsync(paths.get(i), tagListeners.get(i));
        }
        return CompletableFuture.completedFuture(null);
    }

    /** Stores each value and tells the path's subscribers; one Good quality per path. */
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<?> newValues, SecurityContext securityContext) {
        List<QualityCode> results = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            TagPath path = paths.get(i);
            QualifiedValue qv = new BasicQualifiedValue(newValues.get(i));
            values.put(path, qv);
            history.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(qv);
            for (TagChangeListener listener : listeners.getOrDefault(path, Collections.emptyList())) {
                listener.tagChanged(new TagChangeEvent(path, qv));
            }
            results.add(QualityCode.Good_Unspecified);
        }
        return CompletableFuture.completedFuture(results);
    }

    /** Each value written to each tag, oldest first, with the time it was written. */
    public Map<TagPath, List<QualifiedValue>> getHistory() {
        return history;
    }

    private QualifiedValue read(TagPath path) {
        return values.getOrDefault(path, QualifiedValue.NOT_FOUND);
    }
}
