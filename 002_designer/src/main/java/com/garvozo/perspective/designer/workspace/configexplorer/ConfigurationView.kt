package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.common.project.resource.ResourcePath
import com.garvozo.perspective.common.config.ViewConfig
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface
import com.garvozo.perspective.designer.workspace.ViewWorkspace
import java.util.function.Predicate
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import net.miginfocom.swing.MigLayout

/**
 * The body of the config explorer: a text filter and a row-kind filter above the table of one
 * view's configuration. With an address path, only the rows of that component and the components
 * below it are listed.
 */
internal class ConfigurationView(
    private val workspace: ViewWorkspace,
    private val resourcePath: ResourcePath,
    addressPath: List<Int>?,
) : JPanel(MigLayout("ins 8, fill", "[grow][]", "[][grow]")) {

    /**
     * The ':' separated address of the component the explorer was opened on; null for the whole view.
     */
    private val address: String? = addressPath?.joinToString(":")

    /**
     * An unregistered type, or one with no icon, gives null and the row shows no icon.
     */
    private val parser = ConfigurationParser { type ->
        PerspectiveDesignerInterface.get(workspace.getContext())
            .designerComponentRegistry
            .find(type)
            .flatMap { it.icon }
            .orElse(null)
    }

    private var nodes: List<ConfigTreeTableNode> = emptyList()

    private val filterField = FilterField()
    private val filterComboBox = FilterComboBox()

    val treeTable = ConfigTreeTable(ConfigTableModel(emptyList()))

    init {
        add(filterField, "growx")
        add(filterComboBox, "wrap")
        add(JScrollPane(treeTable), "span 2, grow")

        // All three document events refilter, so typing, deleting and pasting each update the
        // table.
        filterField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = applyFilters()
            override fun removeUpdate(e: DocumentEvent) = applyFilters()
            override fun changedUpdate(e: DocumentEvent) = applyFilters()
        })
        filterComboBox.addSelectionListener { applyFilters() }
    }

    fun loadConfig(viewConfig: ViewConfig) {
        // Keeps the component itself and those below it. The "$address:" prefix keeps "0:1" from
        // matching "0:10". View rows have "" and show only when address is null.
        nodes = parser.parse(viewConfig).filter { node ->
            address == null || node.addressPath == address || node.addressPath.startsWith("$address:")
        }
        applyFilters()
    }

    /**
     * Runs the selected row's own go-to: the editor or view that holds that piece of config.
     */
    fun goToReference() {
        (treeTable.selectedPath?.lastPathComponent as? ConfigTreeTableNode)?.select(workspace)
    }

    /**
     * Rebuilds the table from the parsed rows; a row shows when it is of a ticked kind (any kind
     * when none is ticked) and matches the filter text.
     */
    private fun applyFilters() {
        val predicates = mutableListOf<Predicate<ConfigTreeTableNode>>()

        val kinds = filterComboBox.selectedItems
        // No kinds ticked adds no kind predicate, so every kind shows.
        if (kinds.isNotEmpty()) {
            predicates += Predicate { node -> kinds.any { it.test(node) } }
        }

        filterField.filter?.let { filter ->
            val text = filterField.text
            // A row whose type the filter doesn't cover passes whatever the text.
            predicates += Predicate { node -> !filter.isValueFiltered(node.typeInfo.type) || node.search(text) }
        }

        // A new model is built from all parsed rows on each change, so filters never stack on an
        // earlier result.
        val model = ConfigTableModel(nodes)
        (model.root as RootNode).filters = predicates
        treeTable.treeTableModel = model
    }
}
