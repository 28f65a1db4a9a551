// Stand-in for the host platform's com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager (not in the repository).
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StreamingDatasetJsonWriter;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;

import java.util.Date;
import java.util.List;

/**
 * The gateway's tag history; the implementation (MemoryTagHistoryManager) answers queries and browses from the values
 * written to the tags, and keeps annotations.
 */
public interface TagHistoryManager {

    void queryHistory(BasicTagHistoryQueryParams params, BasicStreamingDataset result);

    /** Streams the query's result (a t_stamp column and one column per path) as JSON. */
    void queryHistory(TagHistoryQueryParams params, StreamingDatasetJsonWriter result);

    /** Stored annotations on the paths that overlap the time range. */
    List<Annotation> queryAnnotations(List<? extends Path> paths, Date start, Date end, TypeFilter typeFilter);

    /** Stores new annotations (giving them a storage id), replaces stored ones, and removes deleted ones. */
    void storeAnnotations(List<Annotation> annotations);

    /** The historical tags under the path. */
    Results<Result> browseHistoricalTags(QualifiedPath path, BrowseFilter filter);

    /** As browseHistoricalTags; bustCache asks for a fresh browse, and nothing is cached here. */
    default Results<Result> browseHistoricalTags(QualifiedPath path, BrowseFilter filter, boolean bustCache) {
        return browseHistoricalTags(path, filter);
    }
}
