/*
 * Adapts a list of ConfigTreeTableNode into a SwingX tree-table model whose root is a RootNode
 * built from that list. Tree navigation and cell values go to the node itself when it is an
 * AbstractMutableTreeTableNode. Any other object counts as childless and has null values. The
 * column count, classes and names come from the COLUMNS list, and the tree is drawn in the Type
 * column.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.perspective.designer.workspace.configexplorer.ConfigTableColumns.Companion.COLUMNS

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode
import org.jdesktop.swingx.treetable.AbstractTreeTableModel
import org.jdesktop.swingx.treetable.TreeTableNode

class ConfigTableModel(val nodes: List<ConfigTreeTableNode>) : AbstractTreeTableModel(RootNode(nodes)) {

    override fun getChild(node: Any?, index: Int): Any? {
        return (node as? AbstractMutableTreeTableNode)?.getChildAt(index)
    }

    override fun getChildCount(node: Any?): Int {
        return (node as? AbstractMutableTreeTableNode)?.childCount ?: 0
    }

    override fun getIndexOfChild(node: Any?, child: Any?): Int {
        // The child must be a TreeTableNode, or the cast throws. A parent of another type yields
        // -1.
        return (node as? AbstractMutableTreeTableNode)?.getIndex(child as TreeTableNode) ?: -1
    }

    override fun getValueAt(node: Any?, colIndex: Int): Any? {
        return (node as? AbstractMutableTreeTableNode)?.getValueAt(colIndex)
    }

    override fun getColumnCount(): Int {
        // colIndex indexes COLUMNS directly in the following getters, so an index at or past this
        // size throws.
        return COLUMNS.size
    }

    override fun getColumnClass(colIndex: Int): Class<*> {
        return COLUMNS[colIndex].clazz
    }

    override fun getColumnName(colIndex: Int): String {
        return COLUMNS[colIndex].title
    }

    override fun getHierarchicalColumn(): Int {
        // Expand handles and node labels appear in the column at the Type entry's ordinal.
        // ConfigTreeRenderer draws that column.
        return ConfigTableColumns.Type.ordinal
    }
}
