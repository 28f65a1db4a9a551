// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.Listen (not in the repository).
package com.garvozo.ignition.client.util.gui;

import com.jidesoft.popup.JidePopup;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/** Small helpers that attach a listener and hand the callback the value it cares about. */
public class Listen {

    public static void toAction(Component source, Runnable onAction) {
        ActionListener l = e -> onAction.run();
        if (source instanceof AbstractButton) {
            ((AbstractButton) source).addActionListener(l);
        } else if (source instanceof JComboBox) {
            ((JComboBox<?>) source).addActionListener(l);
        } else if (source instanceof JTextField) {
            ((JTextField) source).addActionListener(l);
        } else {
            toPress(source, onAction);
        }
    }

    public static <T> void toCombobox(JComboBox<T> combo, Consumer<T> onSelect) {
        combo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                @SuppressWarnings("unchecked")
                T item = (T) e.getItem();
                onSelect.accept(item);
            }
        });
    }

    public static void toDisplayable(Component component, Consumer<Boolean> onChange) {
        component.addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
                onChange.accept(component.isDisplayable());
            }
        });
    }

    public static void toDocumentChange(JTextComponent field, Consumer<String> onChange) {
        field.getDocument().addDocumentListener(documentListener(field.getDocument(), onChange));
    }

    public static void toDocumentChange(Document document, Consumer<String> onChange) {
        document.addDocumentListener(documentListener(document, onChange));
    }

    private static DocumentListener documentListener(Document document, Consumer<String> onChange) {
        return new DocumentListener() {
            private void fire() {
                try {
                    onChange.accept(document.getText(0, document.getLength()));
                } catch (BadLocationException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                fire();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                fire();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                fire();
            }
        };
    }

    public static void toDoubleClick(Component component, Runnable onDoubleClick) {
        toDoubleClick(component, e -> onDoubleClick.run());
    }

    public static void toDoubleClick(Component component, Consumer<MouseEvent> onDoubleClick) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    onDoubleClick.accept(e);
                }
            }
        });
    }

    public static void toPopupTrigger(Component component, Consumer<MouseEvent> onTrigger) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    onTrigger.accept(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    onTrigger.accept(e);
                }
            }
        });
    }

    public static void toPress(Component component, Runnable onPress) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (component.isEnabled() && !e.isPopupTrigger()) {
                    onPress.run();
                }
            }
        });
    }

    public static void toFocusLost(Component component, Runnable onFocusLost) {
        component.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                onFocusLost.run();
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> void toProperty(Component component, String property, Consumer<T> onChange) {
        component.addPropertyChangeListener(property, e -> onChange.accept((T) e.getNewValue()));
    }

    public static void toStateChange(AbstractButton button, Consumer<Boolean> onChange) {
        button.addItemListener(e -> onChange.accept(button.isSelected()));
    }

    public static void toStateChange(JComboBox<?> combo, Consumer<ItemEvent> onChange) {
        combo.addItemListener(onChange::accept);
    }

    public static PopupListeners toPopupMenu(JidePopup popup) {
        PopupListeners listeners = new PopupListeners();
        popup.addPopupMenuListener(listeners);
        return listeners;
    }

    public static class PopupListeners implements PopupMenuListener {
        private final List<Runnable> visible = new ArrayList<>();
        private final List<Runnable> invisible = new ArrayList<>();
        private final List<Runnable> canceled = new ArrayList<>();

        public PopupListeners onWillBecomeVisible(Runnable r) {
            visible.add(r);
            return this;
        }

        public PopupListeners onWillBecomeInvisible(Runnable r) {
            invisible.add(r);
            return this;
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            visible.forEach(Runnable::run);
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            invisible.forEach(Runnable::run);
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            canceled.forEach(Runnable::run);
        }
    }
}
