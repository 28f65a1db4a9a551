/*
 * Identifies an editor frame for a config resource by its resource path and optional selection
 * path, returning the stored adapter as editor and listing no components.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.common.resourcecollection.ResourcePath
import com.garvozo.perspective.designer.api.DesignAdapter
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame

/**
 * Basic FrameKey for Config Resources.
 */
internal class ConfigFrameKey(
    val adapter: DesignAdapter,
    val resourcePath: ResourcePath,
    val selectionPath: String?,
) : AbstractComponentEditorFrame.FrameKey {

    override fun getEditor(): DesignAdapter = adapter

    override fun getComponents(): List<String> = emptyList()

    /**
     * The adapter is left out, so keys with equal paths but different adapters are equal.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (other is ConfigFrameKey && other.resourcePath == resourcePath && other.selectionPath == selectionPath)

    override fun hashCode(): Int {
        var result = resourcePath.hashCode()
        // A null selection path hashes as 0, matching equals treating two nulls as equal.
        result = 31 * result + (selectionPath?.hashCode() ?: 0)
        return result
    }

}
