// Stand-in for the host platform's com.garvozo.ignition.common.tags.config.types.TagObjectType (not in the repository).
package com.garvozo.ignition.common.tags.config.types;

/** The kinds of node in a tag tree. */
public enum TagObjectType {
    Node,
    AtomicTag,
    Folder,
    UdtType,
    UdtInstance,
    Property,
    Unknown
}
