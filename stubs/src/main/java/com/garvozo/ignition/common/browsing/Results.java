// Stand-in for the host platform's com.garvozo.ignition.common.browsing.Results (not in the repository).
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** One page of browse results, with the total count and, when more follow, where to go on from. */
public class Results<T> {

    private final List<T> results;
    private final int totalAvailableSize;
    private final String continuationPoint;
    private final QualityCode resultQuality;

    public Results(Collection<T> results, int totalAvailableSize, String continuationPoint, QualityCode resultQuality) {
        this.results = new ArrayList<>(results);
        this.totalAvailableSize = totalAvailableSize;
        this.continuationPoint = continuationPoint;
        this.resultQuality = resultQuality;
    }

    /** One page out of all results: starts at the filter's continuation point and holds at most its max results. */
    public static <T> Results<T> page(List<T> all, BrowseFilter filter) {
        int start = 0;
        if (filter.getContinuationPoint() != null) {
            try {
                start = Math.min(all.size(), Math.max(0, Integer.parseInt(filter.getContinuationPoint())));
            } catch (NumberFormatException ignored) {
                start = 0;
            }
        }
        int end = filter.getMaxResults() > 0 ? Math.min(all.size(), start + filter.getMaxResults()) : all.size();
        String next = end < all.size() ? String.valueOf(end) : null;
        return new Results<>(all.subList(start, end), all.size(), next, QualityCode.Good);
    }

    public Collection<T> getResults() {
        return results;
    }

    public int getTotalAvailableSize() {
        return totalAvailableSize;
    }

    public String getContinuationPoint() {
        return continuationPoint;
    }

    public QualityCode getResultQuality() {
        return resultQuality;
    }
}
