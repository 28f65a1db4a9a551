package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.perspective.common.config.ComponentConfig
import com.garvozo.perspective.designer.workspace.ViewWorkspace

/**
 * Tree row for an embedded view component; selecting it opens the view it embeds.
 */
internal class EmbeddedViewNode(
    context: ConfigurationParser.ParseContext,
    component: ComponentConfig,
) : ConfigTreeTableNode(component, null) {

    /**
     * The embedded view's resource path, from the component's "path" prop; null when it has none.
     */
    private val viewPath: String? = component.props?.get("path")?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * With no path the label gets an empty string.
     */
    override val typeInfo = TypeInfo(
        i18n("perspective.ConfigExplorer.EmbeddedView", viewPath.orEmpty()),
        VectorIcons.getInteractive("go-to-view")
    )

    /**
     * An embedded view has no enabled state to show.
     */
    override val isEnabled: Boolean? = null

    override val location: LocationInfo = context.toLocationInfo()

    override val addressPath: String = context.addressPath

    /**
     * The component's props, or an empty object when it has none.
     */
    override val details: JsonObject = component.props ?: JsonObject()

    override fun select(workspace: ViewWorkspace) {
        // A missing or blank path makes selecting do nothing.
        viewPath?.takeIf { it.isNotBlank() }?.let { workspace.open(it) }
    }
}
