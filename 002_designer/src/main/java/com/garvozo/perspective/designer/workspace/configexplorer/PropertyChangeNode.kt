/*
 * Describes one property's change script as a config explorer row: a label naming the property
 * key, a script icon, an enabled flag, a location, an address path and the script as JSON details.
 * Selecting the row opens the script editor for that property, keyed by the workspace's selected
 * bridge adapter, this address path and the property key.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.perspective.common.api.PropertyKey
import com.garvozo.perspective.common.config.PropertyChangeScriptConfig
import com.garvozo.perspective.designer.workspace.PropertyChangeScriptEditorFrame
import com.garvozo.perspective.designer.workspace.ViewWorkspace
import com.garvozo.perspective.designer.workspace.frames.PropertyFrameKey

/**
 * Tree row for the change script of one property; selecting it opens that script's editor.
 */
internal class PropertyChangeNode(
    context: ConfigurationParser.ParseContext,
    private val propertyKey: PropertyKey,
    script: PropertyChangeScriptConfig,
) : ConfigTreeTableNode(script, null) {

    override val typeInfo = TypeInfo(
        i18n("perspective.ConfigExplorer.PropertyChangeScript", propertyKey.toString()),
        VectorIcons.getInteractive("script")
    )

    /**
     * Read once from the script when the node is built.
     */
    override val isEnabled: Boolean = script.isEnabled

    /**
     * Like a binding, the location is the context location with the property key appended.
     */
    override val location: LocationInfo = context.toLocationInfo("${context.location}.$propertyKey")

    /**
     * Same path as the parse context; select passes it on as a one-element list.
     */
    override val addressPath: String = context.addressPath

    /**
     * The script, serialized once at construction with the explorer's Gson.
     */
    override val details: JsonElement = ConfigurationExplorer.GSON.toJsonTree(script)

    override fun select(workspace: ViewWorkspace) {
        PropertyChangeScriptEditorFrame.FRAME_MANAGER.open(
            PropertyFrameKey(workspace.selectedBridgeAdapter, listOf(addressPath), propertyKey),
            userObject as PropertyChangeScriptConfig
        )
    }
}
