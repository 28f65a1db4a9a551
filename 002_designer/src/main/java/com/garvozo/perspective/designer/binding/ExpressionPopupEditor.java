package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.perspective.designer.api.BindingEditContext;

import java.awt.Component;
import java.awt.Dimension;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import net.miginfocom.swing.MigLayout;

/**
 * A popup that edits one expression in a full binding expression editor. The popup opens below the
 * component that asked for it, starting from the text handed in; its OK button hands the edited
 * expression to the consumer given at construction and closes the popup.
 */
public class ExpressionPopupEditor {

    private final BindingEditContext editContext;
    private final Consumer<String> onAccept;
    /**
     * The popup currently shown, or null; lets the same action close it on a second press.
     */
    private JPopupMenu popup;

    public ExpressionPopupEditor(BindingEditContext editContext, Consumer<String> onAccept) {
        this.editContext = editContext;
        this.onAccept = onAccept;
    }

    /**
     * An action that opens (or closes) the popup below the invoker at the x position given, editing
     * the invoker's current text.
     */
    public Action createAction(JComponent invoker, Supplier<String> text, IntSupplier x) {
        return new AbstractAction(null, VectorIcons.get("expressions")) {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Text and x are read on each press, so the popup edits the text current at that
                // moment.
                togglePopup(invoker, text.get(), x.getAsInt());
            }
        };
    }

    /**
     * Opens the popup below the invoker editing the expression, or closes it when it is showing.
     */
    public void togglePopup(Component invoker, String expression) {
        // With no x the popup lines up with the invoker's left edge.
        togglePopup(invoker, expression, 0);
    }

    private void togglePopup(Component invoker, String expression, int x) {
        // A press while showing only closes, so the next press builds a fresh editor from the
        // current text.
        if (popup != null && popup.isVisible()) {
            popup.setVisible(false);
            popup = null;
            return;
        }

        BindingExpressionEditor editor = new BindingExpressionEditor(editContext);
        // A null expression opens an empty editor.
        editor.setExpression(expression == null ? "" : expression);

        JPopupMenu menu = new JPopupMenu();
        JButton ok = new JButton(BundleUtil.i18n("words.ok"));
        ok.addActionListener(e -> {
            onAccept.accept(editor.getExpression());
            // popup is left set, but it is no longer visible, so the next press opens a new one.
            menu.setVisible(false);
        });

        JPanel panel = new JPanel(new MigLayout("ins 8, fill"));
        panel.add(editor, "push, grow, wrap");
        panel.add(ok, "right");
        panel.setPreferredSize(new Dimension(450, 250));

        menu.add(panel);
        popup = menu;
        // y equal to the invoker's height puts the popup's top at the invoker's bottom edge.
        menu.show(invoker, x, invoker.getHeight());
    }
}
