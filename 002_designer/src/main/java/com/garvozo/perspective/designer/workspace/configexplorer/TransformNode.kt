package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.perspective.designer.workspace.ViewWorkspace

/**
 * Tree row for one transform of a binding, a child of its [BindingNode]; selecting it opens the
 * binding, where transforms are edited.
 */
internal class TransformNode(
    context: ConfigurationParser.ParseContext,
    transform: JsonObject,
) : ConfigTreeTableNode(transform, null) {

    override val typeInfo = TypeInfo(
        i18n("perspective.ConfigExplorer.Transform", transform.get("type")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()),
        VectorIcons.getInteractive("expressions")
    )

    /**
     * A transform without an "enabled" entry is enabled.
     */
    override val isEnabled: Boolean = transform.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true

    /**
     * A transform has no location of its own; its binding row carries the location.
     */
    override val location: LocationInfo? = null

    override val addressPath: String = context.addressPath

    override val details: JsonObject = transform

    override fun select(workspace: ViewWorkspace) {
        (parent as? BindingNode)?.select(workspace)
    }
}
