// Stand-in for the host platform's com.garvozo.ignition.common.tags.config.model.TagReferenceLocation (not in the repository).
package com.garvozo.ignition.common.tags.config.model;

public class TagReferenceLocation {
}
