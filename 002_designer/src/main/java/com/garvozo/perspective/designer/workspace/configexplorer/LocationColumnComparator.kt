package com.garvozo.perspective.designer.workspace.configexplorer

/**
 *
 * Comparator for location.path Strings, sorting based on the provided [Comparator]
 */
internal class LocationColumnComparator<T>(private val comparator: Comparator<in String?>) : Comparator<T> {
    /**
     * Null location paths are passed through, so the given comparator must accept null.
     */
    override fun compare(a: T, b: T): Int = comparator.compare(
        (a as ConfigTreeTableNode).location?.path, (b as ConfigTreeTableNode).location?.path
    )
}
