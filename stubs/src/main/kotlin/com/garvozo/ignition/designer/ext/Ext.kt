// Stand-in for the host platform's Kotlin helpers in com.garvozo.ignition.designer.ext (not in the repository).
package com.garvozo.ignition.designer.ext

import com.garvozo.ignition.common.BundleUtil
import java.awt.Color
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.KeyStroke
import javax.swing.UIManager
import javax.swing.border.EmptyBorder
import javax.swing.border.MatteBorder
import org.jdesktop.swingx.JXTreeTable

fun getI18n(key: String): String = BundleUtil.i18n(key)

fun i18n(key: String, vararg args: Any?): String = BundleUtil.i18n(key, *args)

/** Runs the action whenever the button is clicked; returns the button. */
fun <T : AbstractButton> T.onClick(action: (ActionEvent) -> Unit): T {
    addActionListener { action(it) }
    return this
}

@JvmName("onClickOf")
fun <T : AbstractButton> onClick(button: T, action: (ActionEvent) -> Unit): T = button.onClick(action)

fun matteBorder(
    top: Int = 0,
    left: Int = 0,
    bottom: Int = 0,
    right: Int = 0,
    color: Color = UIManager.getColor("Separator.foreground") ?: Color.LIGHT_GRAY,
): MatteBorder = MatteBorder(top, left, bottom, right, color)

fun emptyBorder(size: Int): EmptyBorder = EmptyBorder(size, size, size, size)

/** Right arrow expands the selected row, left arrow collapses it. */
fun JXTreeTable.addKeyExpandCollapsing() {
    val inputs = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "expandSelectedRow")
    inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "collapseSelectedRow")
    actionMap.put("expandSelectedRow", object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            if (selectedRow >= 0) expandRow(selectedRow)
        }
    })
    actionMap.put("collapseSelectedRow", object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            if (selectedRow >= 0) collapseRow(selectedRow)
        }
    })
}
