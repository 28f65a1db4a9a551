/*
 * Holds a path plus an optional component name and icon.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import javax.swing.Icon

data class LocationInfo(val path: String, val componentName: String?, val componentIcon: Icon?)
