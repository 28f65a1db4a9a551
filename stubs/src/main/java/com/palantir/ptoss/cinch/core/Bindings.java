// Stand-in for the cinch binding library's com.palantir.ptoss.cinch.core.Bindings (not served by any registry).
package com.palantir.ptoss.cinch.core;

import com.palantir.ptoss.cinch.swing.Bound;
import com.palantir.ptoss.cinch.swing.BoundSelection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Ties the {@link Bound} and {@link BoundSelection} component fields of an object to the properties
 * (getX/isX and setX) of the {@link BindableModel} held in one of its fields: a user edit sets the
 * property, and the model's update() refreshes every bound component.
 */
public class Bindings {
    private final List<Runnable> refreshers = new ArrayList<>();
    private boolean refreshing;

    public void bind(Object target) {
        BindableModel model = findModel(target);
        if (model == null) {
            throw new IllegalArgumentException("No bindable model in " + target.getClass().getName());
        }
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Bound bound = field.getAnnotation(Bound.class);
                BoundSelection selection = field.getAnnotation(BoundSelection.class);
                if (bound == null && selection == null) {
                    continue;
                }
                Object component = read(field, target);
                if (bound != null) {
                    bindComponent(component, model, bound.to(), bound.value(), selection != null);
                }
                if (selection != null && component instanceof JComboBox) {
                    bindSelection((JComboBox<?>) component, model, selection.to());
                }
            }
        }
        model.addListener(this::refresh);
        refresh();
    }

    private void refresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        try {
            refreshers.forEach(Runnable::run);
        } finally {
            refreshing = false;
        }
    }

    private void set(BindableModel model, String property, Object value) {
        if (refreshing) {
            return;
        }
        Method setter = setter(model, property);
        try {
            Class<?> type = setter.getParameterTypes()[0];
            if (value instanceof Number && (type == int.class || type == Integer.class)) {
                value = ((Number) value).intValue();
            } else if (value instanceof String && type.isEnum()) {
                value = enumValue(type, (String) value);
            }
            setter.invoke(model, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private void bindComponent(Object component, BindableModel model, String property, String value, boolean itemsOnly) {
        if (component instanceof JComboBox && itemsOnly) {
            JComboBox<Object> combo = castCombo(component);
            refreshers.add(() -> {
                Object items = get(model, property);
                Object selected = combo.getSelectedItem();
                DefaultComboBoxModel<Object> comboModel = new DefaultComboBoxModel<>();
                if (items instanceof Iterable) {
                    ((Iterable<?>) items).forEach(comboModel::addElement);
                }
                if (!sameItems(combo, comboModel)) {
                    combo.setModel(comboModel);
                    combo.setSelectedItem(selected);
                }
            });
        } else if (component instanceof JComboBox) {
            bindSelection((JComboBox<?>) component, model, property);
        } else if (component instanceof AbstractButton && !value.isEmpty()) {
            AbstractButton button = (AbstractButton) component;
            button.addActionListener(e -> {
                if (button.isSelected()) {
                    set(model, property, value);
                }
            });
            refreshers.add(() -> {
                Object current = get(model, property);
                String name = current instanceof Enum ? ((Enum<?>) current).name() : String.valueOf(current);
                button.setSelected(value.equals(name));
            });
        } else if (component instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) component;
            button.addItemListener(e -> set(model, property, button.isSelected()));
            refreshers.add(() -> button.setSelected(Boolean.TRUE.equals(get(model, property))));
        } else if (component instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) component;
            text.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    set(model, property, text.getText());
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    set(model, property, text.getText());
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    set(model, property, text.getText());
                }
            });
            refreshers.add(() -> {
                Object current = get(model, property);
                String shown = current == null ? "" : current.toString();
                if (!shown.equals(text.getText())) {
                    text.setText(shown);
                }
            });
        } else if (component instanceof JSpinner) {
            JSpinner spinner = (JSpinner) component;
            spinner.addChangeListener(e -> set(model, property, spinner.getValue()));
            refreshers.add(() -> {
                Object current = get(model, property);
                if (current != null && !Objects.equals(current, spinner.getValue())) {
                    spinner.setValue(current);
                }
            });
        }
    }

    private void bindSelection(JComboBox<?> combo, BindableModel model, String property) {
        combo.addActionListener(e -> {
            Object selected = combo.getSelectedItem();
            set(model, property, selected instanceof Enum ? selected : selected == null ? null : selected.toString());
        });
        refreshers.add(() -> {
            Object current = get(model, property);
            if (!Objects.equals(current, combo.getSelectedItem())) {
                combo.setSelectedItem(current);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static JComboBox<Object> castCombo(Object component) {
        return (JComboBox<Object>) component;
    }

    private static boolean sameItems(JComboBox<?> combo, DefaultComboBoxModel<Object> items) {
        if (combo.getItemCount() != items.getSize()) {
            return false;
        }
        for (int i = 0; i < items.getSize(); i++) {
            if (!Objects.equals(combo.getItemAt(i), items.getElementAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static BindableModel findModel(Object target) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (BindableModel.class.isAssignableFrom(field.getType())) {
                    return (BindableModel) read(field, target);
                }
            }
        }
        return null;
    }

    private static Object read(Field field, Object target) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(BindableModel model, String property) {
        String cap = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (String name : new String[] {"get" + cap, "is" + cap}) {
            try {
                Method getter = model.getClass().getMethod(name);
                getter.setAccessible(true);
                return getter.invoke(model);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No getter for " + property + " in " + model.getClass().getName());
    }

    private static Method setter(BindableModel model, String property) {
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : model.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new IllegalArgumentException("No setter for " + property + " in " + model.getClass().getName());
    }
}
