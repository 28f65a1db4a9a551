package com.garvozo.perspective.designer.workspace.configexplorer

/**
 *
 * Column getter for the [ConfigTreeTableNode.isEnabled] attribute
 */
internal object StateColumnGetter : (ConfigTreeTableNode) -> Boolean? {
    /**
     * Boxed as Boolean? to fit the column getter signature; the value itself is never null.
     */
    override fun invoke(node: ConfigTreeTableNode): Boolean? = node.isEnabled
}
