package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.perspective.designer.workspace.ViewWorkspace

/**
 * The hidden root of the explorer table; its children are the top-level rows, and its filters
 * decide which of them show.
 */
internal class RootNode(nodes: List<ConfigTreeTableNode>) : ConfigTreeTableNode(null, null) {

    init {
        // Rows are added in list order, so the top-level order is the order given.
        nodes.forEach { add(it) }
    }

    override val location: LocationInfo? = null

    override val typeInfo = TypeInfo(getI18n("perspective.ConfigExplorer.Name"), VectorIcons.getInteractive("tree-node"))

    /**
     * The root has no enabled state, so the state column shows nothing for it.
     */
    override val isEnabled: Boolean? = null

    override val details: JsonNull = JsonNull.INSTANCE

    override val addressPath: String = ""

    /**
     * The root is hidden and never selected by the user, so selecting it does nothing.
     */
    override fun select(workspace: ViewWorkspace) {
    }
}
