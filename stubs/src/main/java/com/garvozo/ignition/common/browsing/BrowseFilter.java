// Stand-in for the host platform's com.garvozo.ignition.common.browsing.BrowseFilter (not in the repository).
package com.garvozo.ignition.common.browsing;

public class BrowseFilter {
}
