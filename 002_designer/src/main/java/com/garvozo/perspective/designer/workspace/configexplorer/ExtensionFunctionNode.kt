/*
 * Shows one extension function of a script configuration as a row in the configuration explorer
 * tree table. The row's location and address path come from the parse context, and its details are
 * the function serialized to JSON. Selecting the row opens a script editor frame for that address
 * path on the current view editor. It then selects the matching function node in that frame's
 * tree.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.icons.InteractiveIcon
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.perspective.common.config.ExtensionFunctionConfig
import com.garvozo.perspective.common.config.ScriptConfig
import com.garvozo.perspective.designer.workspace.ViewWorkspace
import com.garvozo.perspective.designer.workspace.scriptseditor.ScriptEditorFrame
import com.garvozo.perspective.designer.workspace.scriptseditor.ExtensionFunctionNode as ScriptsEditorExtensionFunctionNode
import com.jidesoft.tree.TreeUtils
import java.awt.EventQueue
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

internal class ExtensionFunctionNode(
    context: ConfigurationParser.ParseContext,
    function: ExtensionFunctionConfig,
    private val scriptConfig: ScriptConfig,
) : ConfigTreeTableNode(function, null) {
    override val location: LocationInfo = context.toLocationInfo()

    override val typeInfo = TypeInfo(
        i18n("perspective.ConfigExplorer.Scripts.ExtensionFunction", function.name),
        VectorIcons.getInteractive("functions") as InteractiveIcon
    )
    override val isEnabled: Boolean = function.enabled

    override val addressPath: String = context.addressPath

    override val details: JsonElement = ConfigurationExplorer.GSON.toJsonTree(function)

    override fun select(workspace: ViewWorkspace) {
        // When the workspace has no view editor, frame stays null and selecting does nothing.
        val frame = workspace.viewEditor?.let { viewEditor ->
            val key = ScriptEditorFrame.ScriptFrameKey(viewEditor.adapter, listOf(addressPath))
            // The frame key pairs the view editor's adapter with a one-element list holding this
            // node's address path.
            ScriptEditorFrame.FRAME_MANAGER.open(key, scriptConfig) as ScriptEditorFrame
        }

        // select this function's node in the opened script editor's tree
        frame?.run {
            // The lookup key is built from the function's name alone, so the cast throws if the
            // user object is not an ExtensionFunctionConfig.
            val functionNodeKey = ScriptsEditorExtensionFunctionNode.makeKey((userObject as ExtensionFunctionConfig).name)
            // If no node matches the key, or the match is not a DefaultMutableTreeNode, nothing is
            // selected.
            val childNode = TreeUtils.findTreeNode(tree, functionNodeKey) as? DefaultMutableTreeNode
            childNode?.let {
                // Posted to the event queue, so the selection runs after events already queued
                // rather than inside this call.
                EventQueue.invokeLater {
                    tree.selectionPath = TreePath(childNode.path)
                }
            }
        }
    }
}
