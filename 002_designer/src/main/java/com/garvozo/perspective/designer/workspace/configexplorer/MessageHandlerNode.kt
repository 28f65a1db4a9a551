/*
 * Shows one message handler of a script configuration as a row in the configuration explorer tree
 * table. The row takes its location and address path from the parse context, and its details are
 * the handler serialized to JSON. Selecting the row opens a script editor frame keyed by the view
 * editor's adapter and this address path. It then selects the handler's node in that frame's tree.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.icons.InteractiveIcon
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.perspective.common.config.MessageHandlerConfig
import com.garvozo.perspective.common.config.ScriptConfig
import com.garvozo.perspective.designer.workspace.ViewWorkspace
import com.garvozo.perspective.designer.workspace.scriptseditor.ScriptEditorFrame
import com.garvozo.perspective.designer.workspace.scriptseditor.MessageHandlerNode as ScriptsEditorMessageHandlerNode
import com.jidesoft.tree.TreeUtils
import java.awt.EventQueue
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

internal class MessageHandlerNode(
    context: ConfigurationParser.ParseContext,
    handler: MessageHandlerConfig,
    private val scriptConfig: ScriptConfig,
) : ConfigTreeTableNode(handler, null) {
    override val location: LocationInfo = context.toLocationInfo()

    override val typeInfo = TypeInfo(
        i18n("perspective.ConfigExplorer.Scripts.MessageHandler", handler.messageType),
        VectorIcons.getInteractive("functions") as InteractiveIcon
    )

    /**
     * No enabled state is reported for handlers, so this is null rather than true or false.
     */
    override val isEnabled: Boolean? = null

    override val addressPath: String = context.addressPath

    override val details: JsonElement = ConfigurationExplorer.GSON.toJsonTree(handler)

    override fun select(workspace: ViewWorkspace) {
        // When the workspace has no view editor, frame is null and nothing is opened or selected.
        val frame = workspace.viewEditor?.let { viewEditor ->
            val key = ScriptEditorFrame.ScriptFrameKey(viewEditor.adapter, listOf(addressPath))
            ScriptEditorFrame.FRAME_MANAGER.open(key, scriptConfig) as ScriptEditorFrame
        }

        // select this handler's node in the opened script editor's tree
        frame?.run {
            // Unlike the extension function lookup, the key is made from the whole handler config,
            // not from a name.
            val handlerNodeKey = ScriptsEditorMessageHandlerNode.makeKey(userObject as MessageHandlerConfig)
            // A missing node, or a node that is not a DefaultMutableTreeNode, leaves the selection
            // unchanged.
            val childNode = TreeUtils.findTreeNode(tree, handlerNodeKey) as? DefaultMutableTreeNode
            childNode?.let {
                // Queued on the event dispatch thread, so it runs after events already pending
                // there.
                EventQueue.invokeLater {
                    tree.selectionPath = TreePath(childNode.path)
                }
            }
        }
    }
}
