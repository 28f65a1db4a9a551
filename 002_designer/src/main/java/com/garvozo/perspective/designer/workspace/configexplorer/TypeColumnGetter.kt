package com.garvozo.perspective.designer.workspace.configexplorer

/**
 *
 * Column getter for the [ConfigTreeTableNode.typeInfo] attribute
 */
internal object TypeColumnGetter : (ConfigTreeTableNode) -> Any? {
    /**
     * Gives the column the type text only, without the icon.
     */
    override fun invoke(node: ConfigTreeTableNode): Any? = node.typeInfo.type
}
