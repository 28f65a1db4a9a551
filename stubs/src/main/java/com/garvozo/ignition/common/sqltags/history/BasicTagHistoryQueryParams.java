// Stand-in for the host platform's com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams (not in the repository).
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.Date;
import java.util.List;

/** What a tag history query asks for: paths, time range, result size and shape. */
public class BasicTagHistoryQueryParams implements TagHistoryQueryParams {

    private final List<QualifiedPath> paths;
    private final Date startDate;
    private final Date endDate;
    private final int returnSize;
    private final TimeUnits returnSizeUnits;
    private final Aggregate aggregationMode;
    private final ReturnFormat returnFormat;
    private final List<String> aliases;
    private final List<Aggregate> columnAggregationModes;
    private Flags queryFlags = new Flags();

    public BasicTagHistoryQueryParams(List<QualifiedPath> paths, Date startDate, Date endDate, int returnSize,
                                      TimeUnits returnSizeUnits, Aggregate aggregationMode, ReturnFormat returnFormat,
                                      List<String> aliases, List<Aggregate> columnAggregationModes) {
        this.paths = paths;
        this.startDate = startDate;
        this.endDate = endDate;
        this.returnSize = returnSize;
        this.returnSizeUnits = returnSizeUnits;
        this.aggregationMode = aggregationMode;
        this.returnFormat = returnFormat;
        this.aliases = aliases;
        this.columnAggregationModes = columnAggregationModes;
    }

    public BasicTagHistoryQueryParams(List<QualifiedPath> paths, Date startDate, Date endDate, int returnSize,
                                      Aggregate aggregationMode, ReturnFormat returnFormat, List<String> aliases,
                                      List<Aggregate> columnAggregationModes) {
        this(paths, startDate, endDate, returnSize, null, aggregationMode, returnFormat, aliases, columnAggregationModes);
    }

    public List<QualifiedPath> getPaths() {
        return paths;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setQueryFlags(Flags queryFlags) {
        this.queryFlags = queryFlags;
    }
}
