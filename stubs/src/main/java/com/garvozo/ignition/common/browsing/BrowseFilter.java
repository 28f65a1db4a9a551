// Stand-in for the host platform's com.garvozo.ignition.common.browsing.BrowseFilter (not in the repository).
package com.garvozo.ignition.common.browsing;

/** Limits of a browse: recursion, page size and where a paged browse goes on from. */
public class BrowseFilter {

    /** No limits. */
    public static final BrowseFilter NONE = new BrowseFilter();

    private boolean recursive;
    private int maxResults = -1;
    private String continuationPoint;

    public BrowseFilter setRecursive(boolean recursive) {
        this.recursive = recursive;
        return this;
    }

    public BrowseFilter setMaxResults(int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    /** The page size; zero or less means no limit. */
    public int getMaxResults() {
        return maxResults;
    }

    public BrowseFilter setContinuationPoint(String continuationPoint) {
        this.continuationPoint = continuationPoint;
        return this;
    }

    public String getContinuationPoint() {
        return continuationPoint;
    }
}
