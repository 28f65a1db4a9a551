/*
 * Draws cells of the tree column. The base renderer is set up first. A ConfigTreeTableNode then
 * shows its type text and one icon variant, chosen in order by selection, focus and the State
 * column.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.plaf.TreeCellRenderer

import java.awt.Component

import javax.swing.JTree

class ConfigTreeRenderer : TreeCellRenderer() {

    override fun getTreeCellRendererComponent(tree: JTree, node: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, focused: Boolean): Component {
        super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, focused)

        if (node is ConfigTreeTableNode) {
            text = node.typeInfo.type
            // The tree's model must be a ConfigTableModel, or this cast throws.
            val model = tree.model as ConfigTableModel
            // The first matching case wins, so a selected disabled node gets the selected icon.
            // Only a State value of exactly false counts as disabled; null or true keeps the plain
            // icon.
            val icon = when {
                selected -> node.typeInfo.icon.selected
                focused -> node.typeInfo.icon.focused
                model.getValueAt(
                    node,
                    ConfigTableColumns.State.ordinal
                ) == false -> node.typeInfo.icon.disabled
                else -> node.typeInfo.icon
            }
            this.icon = icon
        }
        return this
    }
}
