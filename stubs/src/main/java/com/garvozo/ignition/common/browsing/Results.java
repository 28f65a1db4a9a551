// Stand-in for the host platform's com.garvozo.ignition.common.browsing.Results (not in the repository).
package com.garvozo.ignition.common.browsing;

public class Results<T> {
}
