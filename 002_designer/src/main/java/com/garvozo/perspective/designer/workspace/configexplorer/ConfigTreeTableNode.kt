/*
 * Provides the rows of a SwingX tree table that shows configuration, each with JSON details, an
 * optional location path, type info and an enabled flag. Text search matches against the JSON keys
 * and values or the location path. Setting filters computes the visible children once. The child
 * count, enumeration, lookup and index overrides all read that visible list. Column values come
 * from ConfigTableColumns by column index.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.perspective.designer.workspace.ViewWorkspace
import java.util.Collections
import java.util.Enumeration
import java.util.function.Predicate
import javax.swing.tree.TreeNode
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode
import org.jdesktop.swingx.treetable.MutableTreeTableNode

sealed class ConfigTreeTableNode(userObject: Any?, parent: MutableTreeTableNode?) : AbstractMutableTreeTableNode(userObject, true) {

    init {
        setParent(parent)
    }

    abstract val location: LocationInfo?
    abstract val typeInfo: TypeInfo
    abstract val isEnabled: Boolean?

    abstract val details: JsonElement
    abstract val addressPath: String

    /**
     * A row matches if its details contain the text or its location path contains it, ignoring
     * case; a null location only skips the path check.
     */
    open fun search(text: String): Boolean {
        val localLocation = location?.path

        return details.contains(text) ||
            (
                localLocation != null &&
                    localLocation.contains(
                        text,
                        ignoreCase = true,
                    )
                )
    }

    /**
     * Searches recursively: an object matches on any key or any nested value, an array on any
     * element, and a primitive on its string form, ignoring case. JsonNull matches only the exact
     * text "null". For example, {"a":[1,"Tag"]} matches "tag" through the primitive "Tag".
     */
    protected fun JsonElement.contains(text: String): Boolean {
        val result = when (this) {
            is JsonObject -> entrySet()
                .any { (key, value) -> key.contains(text, ignoreCase = true) || value.contains(text) }

            is JsonArray -> any { it.contains(text) }
            is JsonPrimitive -> asString.contains(text, ignoreCase = true)
            is JsonNull -> text == "null"
            else -> false
        }
        return result
    }

    abstract fun select(workspace: ViewWorkspace)

    // Children visible after applying the current filters; all children when no filter is set.
    protected var filteredChildren: List<MutableTreeTableNode> = children as List<MutableTreeTableNode>
        private set

    var filters: List<Predicate<ConfigTreeTableNode>> = emptyList()
        set(predicates) {
            field = predicates
            // A child stays visible only if every predicate accepts it. A non-empty filter list
            // stores a new filtered list, so children added later stay hidden until filters is set
            // again. An empty list reuses the children list itself.
            filteredChildren = if (predicates.isNotEmpty()) {
                (children as List<MutableTreeTableNode>)
                    .filter { child -> predicates.all { predicate -> predicate.test(child as ConfigTreeTableNode) } }
            } else {
                children as List<MutableTreeTableNode>
            }
        }

    override fun children(): Enumeration<out MutableTreeTableNode> = Collections.enumeration(filteredChildren)

    override fun getChildCount(): Int = filteredChildren.size

    override fun getValueAt(colIndex: Int): Any? = ConfigTableColumns.COLUMNS[colIndex].getValue(this)

    override fun getColumnCount(): Int = ConfigTableColumns.COLUMNS.size

    /**
     * The index counts only visible children, so it can differ from the child's position in the
     * full children list.
     */
    override fun getChildAt(childIndex: Int): ConfigTreeTableNode = filteredChildren[childIndex] as ConfigTreeTableNode

    /**
     * Returns -1 for a child that is hidden by the filters.
     */
    override fun getIndex(node: TreeNode?): Int = filteredChildren.indexOfFirst { it == node }
}
