/*
 * A text field with a prompt and a trailing clear button, whose text becomes a case-insensitive
 * substring filter.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.gui.JideToolbarButton
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.onClick
import com.jidesoft.filter.AbstractFilter
import com.jidesoft.filter.Filter
import de.javasoft.textfield.JYTextField
import java.awt.Dimension

internal class FilterField : JYTextField() {
    init {
        promptText = getI18n("perspective.ConfigExplorer.ConfigurationView.FilterPrompt")

        val clearButton = JideToolbarButton(
            VectorIcons.get("status-error"),
            getI18n("words.clear")
        ).apply {
            preferredSize = Dimension(15, 15)
            // Setting the text to null empties the field, so the filter property then returns
            // null.
            onClick { this@FilterField.text = null }
        }

        addTrailingComponent(clearButton)
    }

    /**
     * A new filter is built on each read; null, empty or blank text gives null, meaning no
     * filtering.
     */
    val filter: Filter<String>?
        get() = if (text.isNullOrBlank()) {
            null
        } else {
            object : AbstractFilter<String>() {
                override fun isValueFiltered(value: String?): Boolean {
                    // The filter reads the field's current text on every call. A value is filtered
                    // out when it lacks that text, ignoring case, and null values are never
                    // filtered. For example, with text "ab", "xABy" is kept and "xyz" is filtered
                    // out.
                    return value?.let { !it.contains(text, ignoreCase = true) } ?: false
                }
            }
        }
}
