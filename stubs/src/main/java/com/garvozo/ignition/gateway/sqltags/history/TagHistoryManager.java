// Stand-in for the host platform's com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager (not in the repository).
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;

/** The gateway's tag history. The stand-in host stores no history, so a query streams no rows. */
public class TagHistoryManager {

    public void queryHistory(BasicTagHistoryQueryParams params, BasicStreamingDataset result) {
    }

    /** Streams the query's result (a t_stamp column and one column per path) as JSON; no rows, as no history is stored. */
    public void queryHistory(com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams params,
                             com.garvozo.ignition.common.StreamingDatasetJsonWriter result) {
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.List<Class<?>> types = new java.util.ArrayList<>();
        names.add("t_stamp");
        types.add(java.util.Date.class);
        for (com.garvozo.ignition.common.QualifiedPath path : params.getPaths()) {
            names.add(String.valueOf(path));
            types.add(Object.class);
        }
        result.initialize(names, types);
        result.finish();
    }

    private final java.util.Map<java.util.UUID, com.garvozo.ignition.common.sqltags.history.annotations.Annotation> annotations =
        new java.util.concurrent.ConcurrentHashMap<>();

    /** Stored annotations on the paths that overlap the time range. */
    public java.util.List<com.garvozo.ignition.common.sqltags.history.annotations.Annotation> queryAnnotations(
        java.util.List<? extends com.garvozo.ignition.common.Path> paths, java.util.Date start, java.util.Date end,
        com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter typeFilter) {
        java.util.Set<String> wanted = new java.util.HashSet<>();
        paths.forEach(p -> wanted.add(String.valueOf(p)));
        java.util.List<com.garvozo.ignition.common.sqltags.history.annotations.Annotation> found = new java.util.ArrayList<>();
        for (com.garvozo.ignition.common.sqltags.history.annotations.Annotation a : annotations.values()) {
            java.util.Date aEnd = a.getRangeEnd() != null ? a.getRangeEnd() : a.getRangeStart();
            if (wanted.contains(String.valueOf(a.getPath())) && typeFilter.matches(a.getType())
                && (end == null || a.getRangeStart() == null || !a.getRangeStart().after(end))
                && (start == null || aEnd == null || !aEnd.before(start))) {
                found.add(a);
            }
        }
        return found;
    }

    /** Stores new annotations (giving them a storage id), replaces stored ones, and removes deleted ones. */
    public void storeAnnotations(java.util.List<com.garvozo.ignition.common.sqltags.history.annotations.Annotation> list) {
        for (com.garvozo.ignition.common.sqltags.history.annotations.Annotation a : list) {
            if (a.isDeleted()) {
                if (a.hasStorageId()) {
                    annotations.remove(a.getStorageId());
                }
            } else {
                if (!a.hasStorageId()) {
                    a.setStorageId(java.util.UUID.randomUUID());
                }
                annotations.put(a.getStorageId(), a);
            }
        }
    }

    /** The historical tags under the path; none, as no history is stored. */
    public com.garvozo.ignition.common.browsing.Results<com.garvozo.ignition.common.browsing.Result> browseHistoricalTags(
        com.garvozo.ignition.common.QualifiedPath path, com.garvozo.ignition.common.browsing.BrowseFilter filter) {
        return com.garvozo.ignition.common.browsing.Results.page(new java.util.ArrayList<>(), filter);
    }

    /** As browseHistoricalTags; bustCache asks for a fresh browse, and nothing is cached here. */
    public com.garvozo.ignition.common.browsing.Results<com.garvozo.ignition.common.browsing.Result> browseHistoricalTags(
        com.garvozo.ignition.common.QualifiedPath path, com.garvozo.ignition.common.browsing.BrowseFilter filter,
        boolean bustCache) {
        return browseHistoricalTags(path, filter);
    }
}
