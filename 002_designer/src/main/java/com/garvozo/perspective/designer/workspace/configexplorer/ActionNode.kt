/*
 * Represents one action configured on a component event as a config-tree row and, when selected,
 * opens the action editor for the parent event with this action highlighted in it. The row's
 * label, enabled state and details come from the ActionConfig passed in, and its location is
 * always null. Selection requires the parent node to be an EventNode, because that node's address
 * path keys the editor frame.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.perspective.common.config.ActionConfig
import com.garvozo.perspective.common.config.EventConfig
import com.garvozo.perspective.designer.workspace.ViewWorkspace
import com.garvozo.perspective.designer.workspace.actioneditor.ActionEditorFrame
import com.jidesoft.tree.TreeUtils
import java.awt.EventQueue
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath
import org.apache.commons.lang3.tuple.Pair

internal class ActionNode(
    context: ConfigurationParser.ParseContext,
    action: ActionConfig,
    actionName: String,
    private val eventConfig: EventConfig,
    private val category: String,
    private val event: String
) : ConfigTreeTableNode(action, null) {

    override val typeInfo = TypeInfo(
        i18n("perspective.ConfigExplorer.Action", actionName),
        VectorIcons.getInteractive("tree-node")
    )

    override val isEnabled: Boolean = action.isEnabled
    override val addressPath: String = context.addressPath
    override val location: LocationInfo? = null
    override val details: JsonObject = action.config ?: JsonObject()

    override fun select(workspace: ViewWorkspace) {
        // Does nothing when the workspace has no view editor open.
        workspace.viewEditor?.let { viewEditor ->

            val actionKey = ActionEditorFrame.ActionFrameKey(
                viewEditor.adapter,
                listOf((parent as EventNode).addressPath)
            )

            @Suppress("UNCHECKED_CAST")
            val actionFrame = ActionEditorFrame.FRAME_MANAGER.open(
                actionKey,
                eventConfig
            ) as ActionEditorFrame

            val eventTree = actionFrame.eventTree
            // The event row is looked up by the (category, event) pair; when no matching
            // DefaultMutableTreeNode is found, nothing is selected.
            val treeNode = TreeUtils.findTreeNode(eventTree, Pair.of(category, event)) as? DefaultMutableTreeNode
            if (treeNode != null) {
                // Both selections are queued on the Swing event thread in this order, so the event
                // is selected before the action within its collection.
                EventQueue.invokeLater {
                    eventTree.selectionPath = TreePath(treeNode.path)
                }
                EventQueue.invokeLater {
                    actionFrame.actionCollectionHolder?.selectAction(userObject as ActionConfig)
                }
            }
        }
    }

}
