package com.garvozo.perspective.designer.workspace.configexplorer

/**
 *
 * Comparator for the type String of [ConfigTreeTableNode.typeInfo], sorting based on the provided [Comparator]
 */
internal class TypeColumnComparator<T>(private val comparator: Comparator<String>) : Comparator<T> {
    /**
     * Sorts by the type text only, so the icon has no effect on the order.
     */
    override fun compare(a: T, b: T): Int = comparator.compare((a as ConfigTreeTableNode).typeInfo.type, (b as ConfigTreeTableNode).typeInfo.type)
}
