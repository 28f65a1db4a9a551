package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.perspective.common.PerspectiveModule
import com.garvozo.perspective.common.config.ComponentConfig
import com.garvozo.perspective.common.config.EventConfig
import com.garvozo.perspective.common.config.PropertyConfigCollection
import com.garvozo.perspective.common.config.ScriptConfig
import com.garvozo.perspective.common.config.ViewConfig
import javax.swing.Icon

/**
 * Turns a view config into the explorer's top-level rows: one per binding (with its transforms),
 * property change script, event (with its actions), custom method, message handler, extension
 * function and embedded view, first those of the view itself, then those of each component, depth
 * first from the root.
 */
class ConfigurationParser(private val componentIcon: (String) -> Icon?) {

    /**
     * Where a row's config sits. [location] is the readable path, "view" for the view itself and
     * otherwise the component names from the root joined by '/'; [addressPath] is the component's
     * ':' separated child indexes, "0" for the root container and "" for the view.
     */
    class ParseContext internal constructor(
        val location: String,
        val addressPath: String,
        private val componentName: String?,
        private val componentIcon: Icon?,
    ) {
        /**
         * The path defaults to the context's location; pass another to show a different one.
         */
        fun toLocationInfo(path: String = location): LocationInfo = LocationInfo(path, componentName, componentIcon)
    }

    fun parse(view: ViewConfig): List<ConfigTreeTableNode> {
        val nodes = mutableListOf<ConfigTreeTableNode>()
        // The view has no component, so it has no name, icon or address.
        val viewContext = ParseContext(VIEW_LOCATION, "", null, null)
        // View-level rows come first, before any component's.
        parseProperties(viewContext, view.propConfig, nodes)
        parseEvents(viewContext, view.events, nodes)
        // A view with no root lists only its own properties and events.
        view.root?.let { parseComponent(it, null, ROOT_ADDRESS, nodes) }
        return nodes
    }

    private fun parseComponent(
        component: ComponentConfig,
        parentLocation: String?,
        addressPath: String,
        nodes: MutableList<ConfigTreeTableNode>,
    ) {
        val name = component.name
        // A root "root" with a child "Label" gives "root/Label".
        val location = if (parentLocation == null) name else "$parentLocation/$name"
        val context = ParseContext(location, addressPath, name, componentIcon(component.type))

        // The embedded view row comes before the component's own bindings and scripts.
        if (component.type == PerspectiveModule.WellKnownIds.EMBEDDED_VIEW) {
            nodes += EmbeddedViewNode(context, component)
        }
        parseProperties(context, component.propConfig, nodes)
        parseEvents(context, component.events, nodes)
        component.scripts?.let { parseScripts(context, it, nodes) }

        // A child's address appends ":index" to its parent's, so the root's second child is "0:1".
        // The recursion keeps the list depth first.
        component.children?.forEachIndexed { index, child ->
            parseComponent(child, location, "$addressPath:$index", nodes)
        }
    }

    private fun parseProperties(
        context: ParseContext,
        propConfig: PropertyConfigCollection?,
        nodes: MutableList<ConfigTreeTableNode>,
    ) {
        // A property can give two rows, binding then change script; a property with neither gives
        // none.
        propConfig?.configs?.forEach { (key, config) ->
            config.binding?.let { binding ->
                val bindingNode = BindingNode(context, binding.type.orEmpty(), key, binding)
                binding.transforms?.forEach { transform -> bindingNode.add(TransformNode(context, transform)) }
                nodes += bindingNode
            }
            config.onChange?.let { nodes += PropertyChangeNode(context, key, it) }
        }
    }

    private fun parseEvents(context: ParseContext, events: EventConfig?, nodes: MutableList<ConfigTreeTableNode>) {
        events?.eventGroups?.forEach { (category, group) ->
            group.asMap().forEach { (event, actions) ->
                val eventNode = EventNode(context, events, category, event)
                actions.forEach { action ->
                    eventNode.add(ActionNode(context, action, action.type, events, category, event))
                }
                nodes += eventNode
            }
        }
    }

    private fun parseScripts(context: ParseContext, scripts: ScriptConfig, nodes: MutableList<ConfigTreeTableNode>) {
        // Custom methods, then message handlers, then extension functions; an absent list is
        // skipped.
        scripts.customMethods?.forEach { nodes += CustomMethodNode(context, it, scripts) }
        scripts.messageHandlers?.forEach { nodes += MessageHandlerNode(context, it, scripts) }
        scripts.extensionFunctions?.forEach { nodes += ExtensionFunctionNode(context, it, scripts) }
    }

    companion object {
        const val VIEW_LOCATION = "view"
        const val ROOT_ADDRESS = "0"
    }
}
