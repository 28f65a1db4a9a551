// Stand-in for the host platform's com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager (not in the repository).
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;

/** The gateway's tag history. The stand-in host stores no history, so a query streams no rows. */
public class TagHistoryManager {

    public void queryHistory(BasicTagHistoryQueryParams params, BasicStreamingDataset result) {
    }
}
