package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.icons.InteractiveIcon

/**
 * What a config node is, as shown in the Type column: its label text and its icon.
 */
data class TypeInfo(val type: String, val icon: InteractiveIcon)
