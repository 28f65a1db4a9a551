// Stand-in for the host platform's com.garvozo.ignition.common.TagPathUtils (not in the repository).
package com.garvozo.ignition.common;

public class TagPathUtils {
}
