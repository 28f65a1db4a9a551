/*
 * Represents one custom method as a row in the configuration explorer's tree table. It takes its
 * location and address path from the parse context and shows a label with the method name. Its
 * details are the method serialized as JSON. Selecting the row opens the script editor for that
 * address and selects the matching custom method there.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.perspective.common.config.CustomMethodConfig
import com.garvozo.perspective.common.config.ScriptConfig
import com.garvozo.perspective.designer.workspace.ViewWorkspace
import com.garvozo.perspective.designer.workspace.scriptseditor.ScriptEditorFrame
import com.jidesoft.tree.TreeUtils
import java.awt.EventQueue
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

class CustomMethodNode(
    context: ConfigurationParser.ParseContext,
    customMethod: CustomMethodConfig,
    private val scriptConfig: ScriptConfig,
) : ConfigTreeTableNode(customMethod, null) {
    override val location = context.toLocationInfo()

    override val typeInfo = TypeInfo(
        i18n("perspective.ConfigExplorer.Scripts.CustomMethod", customMethod.name),
        VectorIcons.getInteractive("functions"),
    )

    override val isEnabled: Boolean? = null

    override val addressPath = context.addressPath

    /**
     * Serialized with the explorer's shared GSON, so the details use its pretty-printed,
     * non-HTML-escaped form.
     */
    override val details: JsonElement = ConfigurationExplorer.GSON.toJsonTree(customMethod as Any)

    /**
     * Does nothing when no view editor is open. The script frame is keyed by the editor's adapter
     * and this node's address path. The target node is found by the key that the scripts editor's
     * own `CustomMethodNode` builds from the method name, and selection is queued on the event
     * thread. If no node matches, the selection is left unchanged.
     */
    override fun select(workspace: ViewWorkspace) {
        workspace.viewEditor?.let { editor ->
            val window = ScriptEditorFrame.FRAME_MANAGER.open(
                ScriptEditorFrame.ScriptFrameKey(editor.adapter, listOf(addressPath)),
                scriptConfig
            ) as ScriptEditorFrame
            val tree = window.tree
            val customMethodName = (userObject as CustomMethodConfig).name
            (TreeUtils.findTreeNode(
                tree,
                com.garvozo.perspective.designer.workspace.scriptseditor.CustomMethodNode.makeKey(
                    customMethodName
                )
            ) as? DefaultMutableTreeNode)?.let { node ->
                EventQueue.invokeLater {
                    tree.selectionPath = TreePath(node.path)
                }
            }
        }
    }
}
