/*
 * A single-selection JXTreeTable over ConfigTableModel. It has per-column header tooltips,
 * renderers for LocationInfo and Boolean cells, and a highlighter that italicises rows whose State
 * column is false. Replacing the model keeps the selection by position in the nodes list, expands
 * that row and resizes the columns. ConfigTreeRenderer reads the same State column, so the tree
 * column's icons match the row styling.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.InteractiveIcon
import com.garvozo.ignition.designer.ext.addKeyExpandCollapsing
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.perspective.designer.workspace.configexplorer.ConfigTableColumns.Companion.COLUMNS
import com.garvozo.perspective.designer.workspace.configexplorer.ConfigTableColumns.Companion.MINIMUM_COLUMN_WIDTHS
import com.jidesoft.grid.TableUtils

import java.awt.Component
import java.awt.Font
import java.awt.event.MouseEvent

import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.ListSelectionModel
import javax.swing.UIManager
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.JTableHeader
import javax.swing.tree.TreePath

import org.jdesktop.swingx.JXTableHeader
import org.jdesktop.swingx.JXTreeTable
import org.jdesktop.swingx.decorator.AbstractHighlighter
import org.jdesktop.swingx.decorator.ComponentAdapter
import org.jdesktop.swingx.treetable.TreeTableModel
import org.jdesktop.swingx.treetable.TreeTableNode

open class ConfigTreeTable(model: ConfigTableModel) : JXTreeTable(model) {

    override fun createDefaultTableHeader(): JTableHeader {
        return object : JXTableHeader(columnModel) {
            /**
             * The tooltip is the tooltip of the COLUMNS entry at the column under the mouse.
             */
            override fun getColumnToolTipText(event: MouseEvent): String {
                return COLUMNS[columnAtPoint(event.point)].tooltip
            }
        }
    }

    /**
     * Narrows the type so callers can reach nodes. A model of any other type makes the cast throw.
     */
    override fun getTreeTableModel(): ConfigTableModel {
        return super.getTreeTableModel() as ConfigTableModel
    }

    override fun setTreeTableModel(treeModel: TreeTableModel) {
        require(treeModel is ConfigTableModel)
        // The selection is read before the super call, while the old model is still installed.
        val selectedNode = selectedPath?.lastPathComponent as? ConfigTreeTableNode
        // a selected leaf is reselected through its parent
        val toReselect: TreeTableNode? = if (selectedNode != null && treeTableModel.isLeaf(selectedNode)) {
            selectedNode.parent
        } else {
            selectedNode
        }
        // treeTableModel is still the old model here, so the index is taken from the old nodes
        // list and then used as a row number in the new tree. For example, a leaf selected under
        // the node at index 2 selects and expands row 2. A node not in the list gives -1, and
        // nothing is selected.
        val indexToSelect = treeTableModel.nodes.indexOf(toReselect)
        super.setTreeTableModel(treeModel)
        if (indexToSelect >= 0){
            // Selects the row and expands it in the tree renderer, so a reselected parent shows
            // its children again.
            selectionModel.addSelectionInterval(indexToSelect, indexToSelect)
            (getCellRenderer(-1, ConfigTableColumns.Type.ordinal) as JTree).expandRow(indexToSelect)
        }
        // Sizes every column to its content, but never below MINIMUM_COLUMN_WIDTHS.
        TableUtils.autoResizeAllColumns(this, MINIMUM_COLUMN_WIDTHS, false)
    }


    /**
     * This is null when no row is selected, because selectedRow is then -1.
     */
    val selectedPath: TreePath?
        get() = getPathForRow(selectedRow)

    init {
        // Single selection means selectedPath and the reselect logic deal with at most one row.
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        setLeafIcon(null)

        treeCellRenderer = ConfigTreeRenderer()
        showVerticalLines = true

        // A LocationInfo cell shows its path as text. The tooltip is "componentName - path", or
        // just the path when there is no component name.
        setDefaultRenderer(LocationInfo::class.java, object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                table: JTable,
                value: Any?,
                isSelected: Boolean,
                hasFocus: Boolean,
                row: Int,
                column: Int
            ): Component {
                val label = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column
                ) as JLabel

                val info = value as? LocationInfo
                if (info != null) {
                    label.text = info.path
                    label.toolTipText = if (info.componentName != null) "${info.componentName} - ${info.path}" else info.path
                    val componentIcon = info.componentIcon
                    label.icon = if (componentIcon is InteractiveIcon) {
                        // row and the State ordinal are view indexes of this table. Only exactly
                        // false marks the row disabled.
                        val disabled = getValueAt(row, ConfigTableColumns.State.ordinal) == false
                        when {
                            isSelected -> componentIcon.selected
                            // Selection wins over the disabled state. A non-interactive icon is
                            // shown unchanged.
                            disabled ->  componentIcon.disabled
                            else -> componentIcon
                        }
                    } else { componentIcon }
                } else {
                    // The renderer reuses a single label for every cell, so a non-LocationInfo
                    // value must clear what the previous cell set.
                    label.text = null
                    label.toolTipText = null
                    label.icon = null
                }
                return label
            }
        })

        setDefaultRenderer(Boolean::class.java, object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                table: JTable,
                value: Any?,
                isSelected: Boolean,
                hasFocus: Boolean,
                row: Int,
                column: Int
            ): Component {
                val label = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column
                ) as JLabel

                // A null or non-Boolean value leaves the cell blank, and true and false show
                // localised words.
                label.text =
                    when (value as? Boolean) {
                        true -> getI18n("words.enabled")
                        false -> getI18n("words.disabled")
                        else -> null
                    }

                return label
            }
        })

        // change font if the row's state is false
        addHighlighter(
            object : AbstractHighlighter() {
                // Both fonts are derived once, when the highlighter is created.
                val defaultFont = UIManager.getFont("Label.font")
                val italicFont = defaultFont.deriveFont(Font.ITALIC)

                override fun doHighlight(
                    component: Component, adapter: ComponentAdapter): Component {
                    if (getValueAt(adapter.row, ConfigTableColumns.State.ordinal) == false) { // row disabled
                        // The grey foreground is skipped on selected rows so that the selection
                        // colours stay readable.
                        if (!adapter.isSelected) {
                            component.foreground = IgnitionLookAndFeel.Colors.Base700
                        }
                        component.font = italicFont
                    } else {
                        // Components are reused across rows, so enabled rows must restore the
                        // regular font after a disabled row set italic.
                        component.font = defaultFont
                    }
                    return component
                }
            }
        )

        addKeyExpandCollapsing()
    }
}
