package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.designer.ext.getI18n
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JPopupMenu

/**
 * A drop-down button that lets the user tick any number of the given choices. With nothing ticked
 * the button reads "all". Listeners hear of every change to the ticked set.
 */
internal open class MultiSelectComboBox<T>(vararg choices: T) : JButton() {

    private val choices: List<T> = choices.toList()
    /**
     * A set, so choices that are equal to each other are ticked and unticked together. The display
     * order comes from choices, not from the order in which items were ticked.
     */
    private val selected = LinkedHashSet<T>()
    private val selectionListeners = mutableListOf<() -> Unit>()

    /**
     * The ticked choices, in the order the choices were given.
     */
    val selectedItems: List<T>
        get() = choices.filter { it in selected }

    init {
        // Sets the "all" label before any item is ticked.
        updateText()
        addActionListener { showChoices() }
    }

    /**
     * The label of one choice, in the button and in the drop-down.
     */
    open fun convertSingleElementToString(element: T): String = element.toString()

    fun addSelectionListener(listener: () -> Unit) {
        selectionListeners += listener
    }

    private fun showChoices() {
        // A new popup is built on each click, so every item starts with the current tick state.
        val popup = JPopupMenu()
        choices.forEach { choice ->
            popup.add(JCheckBoxMenuItem(convertSingleElementToString(choice), choice in selected).apply {
                addActionListener {
                    // The ticked set is changed before the label and the listeners. selectedItems
                    // and the button text already show the change when listeners run.
                    if (isSelected) selected += choice else selected -= choice
                    updateText()
                    // Listeners run on every single tick or untick, including when the last tick
                    // goes back to "all".
                    selectionListeners.forEach { it() }
                }
            })
        }
        // Shown at the button's left edge, just below its bottom (y equals the button height).
        popup.show(this, 0, height)
    }

    private fun updateText() {
        text = if (selected.isEmpty()) {
            getI18n("words.all")
        } else {
            // Example: with choices A, B, C and C then A ticked, the text reads "A, C".
            selectedItems.joinToString(", ") { convertSingleElementToString(it) }
        }
    }
}
