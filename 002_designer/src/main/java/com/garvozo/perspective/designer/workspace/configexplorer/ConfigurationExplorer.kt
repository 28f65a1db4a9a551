/*
 * Shows the configuration of one view resource as a tree table in a separate designer window,
 * optionally focused on one component by a selection path. If an editor for the view is open,
 * `loadConfig` reads the config from that editor; otherwise it reads the stored project resource.
 * It then passes the config to `ConfigurationView` and builds the window title from the address
 * path. A workspace listener switches the bottom button between opening the view and going to the
 * selected reference as editors for this path open and close. Windows are created through
 * `FRAME_MANAGER`, and reopening a window loads the config again.
 */
package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.project.resource.ResourcePath
import com.garvozo.ignition.designer.ext.emptyBorder
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.ext.matteBorder
import com.garvozo.ignition.designer.ext.onClick
import com.garvozo.ignition.designer.gui.BottomButtonPanel
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor
import com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener
import com.garvozo.perspective.common.PerspectiveModule
import com.garvozo.perspective.common.config.ComponentConfig
import com.garvozo.perspective.common.config.ViewConfig
import com.garvozo.perspective.designer.DesignerHook
import com.garvozo.perspective.designer.api.DesignAdapter
import com.garvozo.perspective.designer.ui.AbstractEditorFrame
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.Font
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

class ConfigurationExplorer private constructor(
    internal val context: DesignerContext,
    private val resourcePath: ResourcePath,
    selectionPath: String? = null,
) : AbstractEditorFrame(context.frame, PREF_SIZE) {
    private val hook: DesignerHook = DesignerHook.get(context)
    private val workspace = hook.workspace

    // the selection path is a ':' separated list of child indexes
    private val addressPath: List<Int>? = selectionPath
        ?.takeIf { it.isNotBlank() }
        ?.splitToSequence(':')
        ?.map(AddressIndexParser)
        ?.toList()

    private val configView = ConfigurationView(
        workspace = workspace,
        resourcePath = resourcePath,
        addressPath = addressPath,
    )

    /**
     * Starts disabled; only the tree selection listener below enables it, and only when there is a
     * lead selection and the table has at least one row.
     */
    internal val goToAction: BaseAction = BaseAction.create(
        "perspective.ConfigExplorer.Actions.GoTo",
        null
    ) { configView.goToReference() }.apply {
        isEnabled = false
    }

    private val openViewAction: BaseAction = BaseAction.create(
        "perspective.ConfigExplorer.Actions.Open",
        null
    ) { workspace.open(resourcePath) }

    /**
     * The initial action depends on whether the view is open when the window is built; after that,
     * the workspace listener keeps the button in step.
     */
    private val actionButton = JButton(
        when {
            workspace.isOpen(resourcePath) -> goToAction
            else -> openViewAction
        }
    )

    private val heading = JLabel(getI18n("perspective.ConfigExplorer.Name")).apply {
        font = H1
        foreground = GRAY4
    }

    init {
        title = getI18n("perspective.ConfigExplorer.Name")

        loadConfig()

        workspace.addTabbedWorkspaceListener(object : TabbedWorkspaceListener {
            override fun editorOpened(editor: ResourceEditor<*>) {
                if (editor.resourcePath == resourcePath) {
                    // Opening queues the swap onto the event thread, while closing swaps the
                    // action directly.
                    EventQueue.invokeLater {
                        actionButton.action = goToAction
                    }
                }
            }

            override fun editorClosed(editor: ResourceEditor<*>) {
                if (editor.resourcePath == resourcePath) {
                    actionButton.action = openViewAction
                }
            }
        })

        configView.treeTable.addTreeSelectionListener {
            goToAction.isEnabled = it.newLeadSelectionPath != null && configView.treeTable.rowCount > 0
        }

        contentPane = JPanel(MigLayout("ins 0, gap 0")).apply {
            border = null
            add(titlePanel(), "north")
            add(configView, "dock center")
            add(createBottomButtonPanel(), "south")
        }
    }

    /**
     * Reading `objectForSave` from an open editor shows the editor's current state rather than the
     * saved resource. A missing editor or resource raises `NoSuchElementException`, which is
     * rethrown as `IllegalStateException` and names the path.
     */
    internal fun loadConfig() {
        val viewConfig = try {
            when {
                workspace.isOpen(resourcePath) -> {
                    workspace.findEditor(resourcePath)
                        .map(AsViewResourceEditor)
                        .orElseThrow()
                        .objectForSave.viewConfig
                }

                else -> {
                    ViewConfig.fromProjectResource(
                        context.project!!.getResource(resourcePath).orElseThrow(), GSON
                    )
                }
            }
        } catch (e: NoSuchElementException) {
            throw IllegalStateException(
                "Unable to retrieve view config for $resourcePath",
                e,
            )
        }

        configView.loadConfig(viewConfig)

        val newTitle = if (addressPath != null) {
            // The first index is skipped and the walk starts at the root. For [0,2,1] it goes root
            // → child 2 → child 1. Any index out of range gives null, so the title falls back to
            // the plain explorer name.
            val component = addressPath.withIndex().drop(1).fold(
                viewConfig.root
            ) { acc: ComponentConfig?, (_, index) ->
                acc?.children?.getOrNull(index)
            }

            if (component != null) {
                i18n("perspective.ConfigExplorer.Title", resourcePath.name + " - " + component.name)
            } else {
                getI18n("perspective.ConfigExplorer.Name")
            }
        } else {
            i18n("perspective.ConfigExplorer.Title", resourcePath.name)
        }

        title = newTitle
    }

    /**
     * The apply path does the same thing as the go-to action.
     */
    override fun doApply() {
        configView.goToReference()
    }

    override fun onWindowClosed() { /* no-op */
    }

    /**
     * Reloading on reopen refreshes both the tree and the title.
     */
    override fun onWindowReopened() {
        loadConfig()
    }

    /**
     * The OK slot holds the shared `actionButton`, so its label follows the open/go-to switch.
     * There is no apply button, and cancel becomes a Close button.
     */
    override fun createBottomButtonPanel(): JPanel = object : BottomButtonPanel(null, null) {

        override fun createOkButton() = actionButton

        override fun createApplyButton(): JButton? = null

        override fun createCancelButton() = onClick(
            JButton(getI18n("words.close")),
            CloseExplorerAction(this@ConfigurationExplorer)
        )
    }

    /**
     * The heading and the refresh button share the first row; the refresh button spans both rows,
     * and the description sits under the heading.
     */
    private fun titlePanel() = JPanel(MigLayout("ins 16")).apply {
        background = IgnitionLookAndFeel.Colors.Base100
        border = matteBorder(bottom = 1)

        add(heading, "pushx, growx")
        add(
            onClick(
                JButton(null, VectorIcons.get("refresh")).apply {
                    toolTipText = getI18n("words.refresh")
                    font = H1
                    border = emptyBorder(4)
                    isFocusable = false
                },
                RefreshExplorerAction(this@ConfigurationExplorer)
            ),
            "ax right, spany 2, wrap"
        )

        add(
            JLabel(getI18n("perspective.ConfigExplorer.Desc")).apply {
                font = H3.deriveFont(Font.PLAIN)
            },
            "pushx, growx"
        )
    }

    /**
     * Frames are keyed by `ConfigFrameKey`, and `newFrame` is the only caller of the private
     * constructor.
     */
    class ConfigExplorerFrameManager : AbstractComponentEditorFrame.FrameManager<ConfigFrameKey, Void, ConfigurationExplorer>() {
        override fun newFrame(key: ConfigFrameKey, config: Void?) =
            ConfigurationExplorer(key.adapter.context, key.resourcePath, key.selectionPath)

        fun open(adapter: DesignAdapter, resourcePath: ResourcePath, selectionPath: String?): ConfigurationExplorer? =
            try {
                // Any exception returns null instead of a frame. This includes the
                // `IllegalStateException` that `loadConfig` can throw during construction.
                open(ConfigFrameKey(adapter, resourcePath, selectionPath), null) as ConfigurationExplorer
            } catch (e: Exception) {
                null
            }
    }

    companion object {
        private val PREF_SIZE = Dimension(900, 800)

        /**
         * Pretty-printed with HTML escaping off. It parses the stored view resource and also
         * serializes node details such as `CustomMethodNode.details`.
         */
        internal val GSON: Gson = PerspectiveModule.createPerspectiveCompatibleGson { builder ->
            builder.setPrettyPrinting().disableHtmlEscaping()
        }

        @JvmField
        val FRAME_MANAGER = ConfigExplorerFrameManager()
    }
}
