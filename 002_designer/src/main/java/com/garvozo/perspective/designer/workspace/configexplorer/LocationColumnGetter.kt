/*
 * Supplies each node's location, which may be null, as the location column's value.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

/**
 *
 * Column getter for [ConfigTreeTableNode.location]
 */
internal object LocationColumnGetter : (ConfigTreeTableNode) -> LocationInfo? {
    override fun invoke(node: ConfigTreeTableNode): LocationInfo? = node.location
}
