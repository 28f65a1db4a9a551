package com.garvozo.perspective.designer.workspace.configexplorer

import com.garvozo.ignition.designer.ext.getI18n

/**
 * The columns of the config explorer table, in display order; a column's index is its ordinal.
 */
enum class ConfigTableColumns(
    val clazz: Class<*>,
    private val getter: (ConfigTreeTableNode) -> Any?,
    val comparator: Comparator<ConfigTreeTableNode>,
) {
    /**
     * Order matters: the ordinal is the column index and must line up with MINIMUM_COLUMN_WIDTHS.
     */
    Location(
        LocationInfo::class.java,
        LocationColumnGetter,
        LocationColumnComparator(nullsFirst(naturalOrder<String>())),
    ),
    Type(
        String::class.java,
        TypeColumnGetter,
        TypeColumnComparator(String.CASE_INSENSITIVE_ORDER),
    ),
    // Boolean::class.java is the class the table's Boolean renderer is registered under
    State(
        Boolean::class.java,
        StateColumnGetter,
        StateColumnComparator(),
    );

    /**
     * The bundle key is built from the constant's name, so renaming a constant needs new keys.
     */
    val title: String
        get() = getI18n("perspective.ConfigExplorer.Column.$name")

    val tooltip: String
        get() = getI18n("perspective.ConfigExplorer.Column.$name.Tooltip")

    fun getValue(node: ConfigTreeTableNode): Any? = getter(node)

    companion object {
        // COLUMNS follows declaration order; the widths below hold one per column: Location 200,
        // Type 250, State 80.
        @JvmField
        val COLUMNS: List<ConfigTableColumns> = values().toList()

        /**
         * Widths, in column order, below which auto-resizing never shrinks a column.
         */
        @JvmField
        val MINIMUM_COLUMN_WIDTHS: IntArray = intArrayOf(200, 250, 80)
    }
}
