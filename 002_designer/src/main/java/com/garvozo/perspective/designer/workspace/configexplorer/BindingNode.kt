/*
 * Represents one property binding as a config-tree row and, when selected, opens the binding
 * editor for that property. Its location is the parse context's location with the property key
 * appended, and its children are transform rows that also take part in search.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.perspective.common.api.PropertyKey
import com.garvozo.perspective.common.config.BindingConfig
import com.garvozo.perspective.designer.workspace.ViewWorkspace
import com.garvozo.perspective.designer.workspace.bindingeditor.BindingEditorFrame
import com.garvozo.perspective.designer.workspace.frames.PropertyFrameKey
import org.apache.commons.lang3.tuple.Pair

internal class BindingNode(
    context: ConfigurationParser.ParseContext,
    bindingName: String,
    private val propertyKey: PropertyKey,
    binding: BindingConfig
) : ConfigTreeTableNode(binding, null) {

    /**
     * Matches when this row or any of its filtered children matches; each child is cast to
     * TransformNode, so only transform rows may sit under a binding.
     */
    override fun search(text: String): Boolean {
        return super.search(text) || filteredChildren.any { (it as TransformNode).search(text) }
    }

    override val typeInfo = TypeInfo(
        i18n("perspective.ConfigExplorer.Binding", bindingName),
        VectorIcons.getInteractive("binding")
    )

    override val isEnabled: Boolean = binding.isEnabled
    /**
     * For example, a context location of root.props and a key of text give root.props.text.
     */
    override val location: LocationInfo = context.toLocationInfo("${context.location}.$propertyKey")
    override val addressPath: String = context.addressPath
    override val details: JsonElement = binding.config ?: JsonObject()

    override fun select(workspace: ViewWorkspace) {
        @Suppress("UNCHECKED_CAST")
        BindingEditorFrame.FRAME_MANAGER.open(
            PropertyFrameKey(workspace.selectedBridgeAdapter, listOf(addressPath), propertyKey),
            Pair.of(userObject as BindingConfig, JsonObject())
        )
    }

}
