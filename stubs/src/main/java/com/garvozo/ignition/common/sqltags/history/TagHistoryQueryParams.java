// Stand-in for the host platform's com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams (not in the repository).
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.QualifiedPath;

import java.util.Date;
import java.util.List;

/** What a tag history query asks for. */
public interface TagHistoryQueryParams {

    List<QualifiedPath> getPaths();

    Date getStartDate();

    Date getEndDate();
}
