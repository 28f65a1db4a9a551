/*
 * Builds the explorer row for one event, keyed by category and event name, on a component or on
 * the view. Its details list that event's actions as JSON trees. Selecting it opens the action
 * editor for the owner's address path on the event config the row was built from.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.perspective.common.config.EventConfig
import com.garvozo.perspective.designer.workspace.ViewWorkspace
import com.garvozo.perspective.designer.workspace.actioneditor.ActionEditorFrame
import org.apache.commons.lang3.tuple.Pair

/**
 * Tree row for one configured event of a component or the view; its children are the event's
 * actions. Selecting it opens the action editor on the owner's events.
 */
internal class EventNode(
    context: ConfigurationParser.ParseContext,
    private val eventConfig: EventConfig,
    category: String,
    event: String,
) : ConfigTreeTableNode(Pair.of(category, event), null) {

    override val location: LocationInfo = context.toLocationInfo()

    override val typeInfo = TypeInfo(
        i18n("perspective.ConfigExplorer.Event", "$category/$event"),
        VectorIcons.getInteractive("link")
    )

    override val isEnabled: Boolean? = null

    override val addressPath: String = context.addressPath

    /**
     * The actions are looked up again by category and event, so a missing group or event gives an
     * empty array rather than null.
     */
    override val details: JsonElement = JsonArray().apply {
        eventConfig.eventGroups[category]?.get(event)?.forEach { add(ConfigurationExplorer.GSON.toJsonTree(it)) }
    }

    override fun select(workspace: ViewWorkspace) {
        // Does nothing when the workspace has no open view editor.
        workspace.viewEditor?.let { viewEditor ->
            ActionEditorFrame.openFrame(viewEditor.adapter, listOf(addressPath), eventConfig)
        }
    }
}
