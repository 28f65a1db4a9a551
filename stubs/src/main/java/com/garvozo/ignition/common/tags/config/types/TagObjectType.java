// Stand-in for the host platform's com.garvozo.ignition.common.tags.config.types.TagObjectType (not in the repository).
package com.garvozo.ignition.common.tags.config.types;

public class TagObjectType {
}
