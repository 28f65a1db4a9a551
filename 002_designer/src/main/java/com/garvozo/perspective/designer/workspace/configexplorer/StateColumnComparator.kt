/*
 * Orders nodes by enabled state, so disabled rows sort before enabled ones when ascending.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

/**
 *
 * Comparator for the isEnabled Boolean
 */
internal class StateColumnComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as ConfigTreeTableNode).isEnabled, (b as ConfigTreeTableNode).isEnabled)
}
