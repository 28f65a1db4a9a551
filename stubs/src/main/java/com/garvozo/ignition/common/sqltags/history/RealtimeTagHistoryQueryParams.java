// Stand-in for the host platform's com.garvozo.ignition.common.sqltags.history.RealtimeTagHistoryQueryParams (not in the repository).
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.Date;
import java.util.List;

/** A history query over the most recent span of time, ending now. */
public class RealtimeTagHistoryQueryParams extends BasicTagHistoryQueryParams {

    private final int mostRecent;
    private final TimeUnits mostRecentUnits;

    public RealtimeTagHistoryQueryParams(List<QualifiedPath> paths, int mostRecent, TimeUnits mostRecentUnits, int returnSize,
                                         TimeUnits returnSizeUnits, Aggregate aggregationMode, ReturnFormat returnFormat,
                                         List<String> aliases, List<Aggregate> columnAggregationModes) {
        super(paths, null, new Date(), returnSize, returnSizeUnits, aggregationMode, returnFormat, aliases, columnAggregationModes);
        this.mostRecent = mostRecent;
        this.mostRecentUnits = mostRecentUnits;
    }

    public RealtimeTagHistoryQueryParams(List<QualifiedPath> paths, int mostRecent, TimeUnits mostRecentUnits, int returnSize,
                                         Aggregate aggregationMode, ReturnFormat returnFormat, List<String> aliases,
                                         List<Aggregate> columnAggregationModes) {
        this(paths, mostRecent, mostRecentUnits, returnSize, null, aggregationMode, returnFormat, aliases, columnAggregationModes);
    }

    public int getMostRecent() {
        return mostRecent;
    }

    public TimeUnits getMostRecentUnits() {
        return mostRecentUnits;
    }
}
