/*
 * Identifies a configuration editor frame by resource path and an optional selection path, while
 * still carrying the design adapter the frame edits; it lists no components.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.common.project.resource.ResourcePath
import com.garvozo.perspective.designer.api.DesignAdapter
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame

class ConfigFrameKey(
    val adapter: DesignAdapter,
    val resourcePath: ResourcePath,
    val selectionPath: String?
) : AbstractComponentEditorFrame.FrameKey {

    override fun getEditor(): DesignAdapter = adapter

    override fun getComponents(): List<String> = emptyList()

    // The adapter is deliberately left out of equality
    override fun equals(other: Any?): Boolean =
        this === other || other is ConfigFrameKey &&
            other.resourcePath == resourcePath &&
            other.selectionPath == selectionPath

    /**
     * Matches equals: a null selection path contributes zero, and the adapter is not hashed.
     */
    override fun hashCode(): Int {
        var result = resourcePath.hashCode()
        result = 31 * result + (selectionPath?.hashCode() ?: 0)
        return result
    }
}
