package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor
import com.garvozo.perspective.designer.workspace.ViewResourceEditor
import java.awt.event.ActionEvent
import java.awt.event.WindowEvent
import java.util.function.Function

/**
 * Reads one ':' separated index of a selection path.
 */
internal object AddressIndexParser : (String) -> Int {
    /**
     * Spaces around an index are allowed; anything not a number throws NumberFormatException.
     */
    override fun invoke(index: String): Int = index.trim().toInt()
}

/**
 * The open editor of a view resource is a view editor.
 */
internal object AsViewResourceEditor :
    Function<ResourceEditor<*>, ViewResourceEditor> {
    /**
     * The cast throws ClassCastException for any other editor type.
     */
    override fun apply(editor: ResourceEditor<*>): ViewResourceEditor = editor as ViewResourceEditor
}

/**
 * The Close button closes the explorer the way the window's own close box does.
 */
internal class CloseExplorerAction(
    private val explorer: ConfigurationExplorer,
) : (ActionEvent) -> Unit {
    override fun invoke(event: ActionEvent) {
        // WINDOW_CLOSING runs the window's close listeners and its default close operation, the
        // same path as the close box.
        explorer.dispatchEvent(WindowEvent(explorer, WindowEvent.WINDOW_CLOSING))
    }
}

/**
 * The refresh button reads the view's configuration again.
 */
internal class RefreshExplorerAction(
    private val explorer: ConfigurationExplorer,
) : (ActionEvent) -> Unit {
    override fun invoke(event: ActionEvent) {
        explorer.loadConfig()
    }
}
