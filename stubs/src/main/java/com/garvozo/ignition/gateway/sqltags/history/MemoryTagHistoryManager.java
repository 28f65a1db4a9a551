// Stand-in for the host platform's tag history manager implementation (not in the repository): history and annotations in memory.
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.StreamingDatasetJsonWriter;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.RealtimeTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A tag history answered from the values written through the gateway's tag manager (raw: one row per write in the
 * range, a t_stamp column and one column per path holding that path's last value so far), whose annotations live in
 * memory. History paths are qualified paths ("prov:default/tag:Line1/Speed", with optional "histprov" and "sys" parts).
 */
public class MemoryTagHistoryManager implements TagHistoryManager {

    private final Map<UUID, Annotation> annotations = new ConcurrentHashMap<>();
    private final Supplier<TagManager> tags;

    public MemoryTagHistoryManager(Supplier<TagManager> tags) {
        this.tags = tags;
    }

    @Override
    public void queryHistory(BasicTagHistoryQueryParams params, BasicStreamingDataset result) {
        result.initialize(columnNames(params), columnTypes(params));
        rows(params).forEach(result::offerRow);
    }

    @Override
    public void queryHistory(TagHistoryQueryParams params, StreamingDatasetJsonWriter result) {
        result.initialize(columnNames(params), columnTypes(params));
        rows(params).forEach(result::offerRow);
        result.finish();
    }

    private static List<String> columnNames(TagHistoryQueryParams params) {
        List<String> aliases = params instanceof BasicTagHistoryQueryParams
            ? ((BasicTagHistoryQueryParams) params).getAliases() : null;
        List<String> names = new ArrayList<>();
        names.add("t_stamp");
        for (int i = 0; i < params.getPaths().size(); i++) {
            String alias = aliases != null && i < aliases.size() ? aliases.get(i) : null;
            names.add(alias != null && !alias.isEmpty() ? alias : String.valueOf(params.getPaths().get(i)));
        }
        return names;
    }

    private static List<Class<?>> columnTypes(TagHistoryQueryParams params) {
        List<Class<?>> types = new ArrayList<>();
        types.add(Date.class);
        params.getPaths().forEach(path -> types.add(Object.class));
        return types;
    }

    /** The written values of the paths in the query's range, as rows ordered by time. */
    private List<Object[]> rows(TagHistoryQueryParams params) {
        Date end = params.getEndDate();
        Date start = params.getStartDate();
        if (params instanceof RealtimeTagHistoryQueryParams) {
            RealtimeTagHistoryQueryParams realtime = (RealtimeTagHistoryQueryParams) params;
            start = new Date(end.getTime() - realtime.getMostRecent() * millis(realtime.getMostRecentUnits()));
        }
        List<QualifiedPath> paths = params.getPaths();
        TreeMap<Long, Object[]> rows = new TreeMap<>();
        Object[] last = new Object[paths.size()];
        List<Object[]> changes = new ArrayList<>();
        for (int column = 0; column < paths.size(); column++) {
            TagPath tag = QualifiedPathUtils.toTagPathNew(paths.get(column));
            for (QualifiedValue value : tags.get().getHistory().getOrDefault(tag, List.of())) {
                long time = value.getTimestamp().getTime();
                if ((start == null || time >= start.getTime()) && (end == null || time <= end.getTime())) {
                    changes.add(new Object[] {time, column, value.getValue()});
                }
            }
        }
        changes.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
        for (Object[] change : changes) {
            last[(Integer) change[1]] = change[2];
            Object[] row = new Object[paths.size() + 1];
            row[0] = new Date((Long) change[0]);
            System.arraycopy(last, 0, row, 1, last.length);
            rows.put((Long) change[0], row);
        }
        return new ArrayList<>(rows.values());
    }

    private static long millis(TimeUnits units) {
        switch (units == null ? TimeUnits.MIN : units) {
            case MS: return 1L;
            case SEC: return 1000L;
            case HOUR: return 3_600_000L;
            case DAY: return 86_400_000L;
            case WEEK: return 7 * 86_400_000L;
            case MONTH: return 30 * 86_400_000L;
            case YEAR: return 365 * 86_400_000L;
            default: return 60_000L;
        }
    }

    /**
     * Below no path: the tag providers that have history ("prov:default"); below a provider or folder: the folders
     * and tags written there ("prov:default/tag:Line1"), keeping the path's other parts.
     */
    @Override
    public Results<Result> browseHistoricalTags(QualifiedPath path, BrowseFilter filter) {
        List<Result> found = new ArrayList<>();
        if (path == null || path.getParts().isEmpty()) {
            Set<String> providers = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            tags.get().getHistory().keySet().forEach(tag -> providers.add(tag.getSource()));
            providers.forEach(provider -> found.add(new Result(QualifiedPath.of("prov", provider), null, "Provider", true)));
            return Results.page(found, filter);
        }
        TagPath parent = QualifiedPathUtils.toTagPathNew(path);
        QualifiedPath base = QualifiedPath.of();
        for (Map.Entry<String, String> part : path.getParts()) {
            if (!"tag".equals(part.getKey())) {
                base = base.extend(part.getKey(), part.getValue());
            }
        }
        String prefix = parent.toStringPartial().isEmpty() ? "" : parent.toStringPartial() + "/";
        Map<String, Boolean> children = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (TagPath tag : tags.get().getHistory().keySet()) {
            String partial = tag.toStringPartial();
            if (tag.getSource().equalsIgnoreCase(parent.getSource()) && partial.length() > prefix.length()
                && partial.regionMatches(true, 0, prefix, 0, prefix.length())) {
                String rest = partial.substring(prefix.length());
                int slash = rest.indexOf('/');
                children.merge(slash < 0 ? rest : rest.substring(0, slash), slash >= 0, Boolean::logicalOr);
            }
        }
        for (Map.Entry<String, Boolean> child : children.entrySet()) {
            found.add(new Result(base.extend("tag", prefix + child.getKey()), QualifiedPath.of("tag", child.getKey()),
                child.getValue() ? "Folder" : "AtomicTag", child.getValue()));
        }
        return Results.page(found, filter);
    }

    @Override
    public List<Annotation> queryAnnotations(List<? extends Path> paths, Date start, Date end, TypeFilter typeFilter) {
        Set<String> wanted = new HashSet<>();
        paths.forEach(p -> wanted.add(String.valueOf(p)));
        List<Annotation> found = new ArrayList<>();
        for (Annotation a : annotations.values()) {
            Date aEnd = a.getRangeEnd() != null ? a.getRangeEnd() : a.getRangeStart();
            if (wanted.contains(String.valueOf(a.getPath())) && typeFilter.matches(a.getType())
                && (end == null || a.getRangeStart() == null || !a.getRangeStart().after(end))
                && (start == null || aEnd == null || !aEnd.before(start))) {
                found.add(a);
            }
        }
        return found;
    }

    @Override
    public void storeAnnotations(List<Annotation> list) {
        for (Annotation a : list) {
            if (a.isDeleted()) {
                if (a.hasStorageId()) {
                    annotations.remove(a.getStorageId());
                }
            } else {
                if (!a.hasStorageId()) {
                    a.setStorageId(UUID.randomUUID());
                }
                annotations.put(a.getStorageId(), a);
            }
        }
    }
}
