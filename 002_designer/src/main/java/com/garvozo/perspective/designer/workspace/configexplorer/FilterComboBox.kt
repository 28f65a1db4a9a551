/*
 * A multi-select combo box offering every ConfigFilter constant, each labelled by a localized
 * string keyed on the constant's name.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.designer.ext.getI18n

internal class FilterComboBox : MultiSelectComboBox<ConfigFilter>(*ConfigFilter.values()) {

    override fun convertSingleElementToString(element: ConfigFilter): String {
        return getI18n("perspective.ConfigExplorer.ConfigurationView.Filter.${element.name}")
    }
}
