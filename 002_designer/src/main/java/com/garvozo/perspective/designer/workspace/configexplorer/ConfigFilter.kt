/*
 * Defines one filter per category of config-tree row, each used as a predicate over tree-table
 * nodes.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import java.util.function.Predicate
import kotlin.reflect.KClass
import org.jdesktop.swingx.treetable.MutableTreeTableNode

/**
 *
 * Filter predicate that accepts only nodes whose class is exactly [allowedClass]
 */
internal enum class ConfigFilter(val allowedClass: KClass<out ConfigTreeTableNode>) :
    Predicate<MutableTreeTableNode> {

    BindingsAndTransforms( BindingNode::class ),
    CustomMethods( CustomMethodNode::class ),
    EmbeddedViews( EmbeddedViewNode::class ),
    EventsAndActions( EventNode::class ),
    ExtensionFunctions( ExtensionFunctionNode::class ),
    MessageHandlers( MessageHandlerNode::class ),
    PropertyChangeScripts( PropertyChangeNode::class );

    /**
     * Compares exact runtime classes, so a subclass of the allowed node class does not pass.
     */
    override fun test(node: MutableTreeTableNode): Boolean = node::class == allowedClass
}
