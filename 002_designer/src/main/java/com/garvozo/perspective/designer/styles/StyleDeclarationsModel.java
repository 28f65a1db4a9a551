package com.garvozo.perspective.designer.styles;

import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.common.config.styles.StyleDeclarations;
import com.garvozo.perspective.designer.styles.events.StyleAttributeChangeEvent;
import com.garvozo.perspective.designer.styles.events.StyleAttributeChangeListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.event.EventListenerList;

/**
 * A model that holds on to the original styles coming from the editor together with an editable copy of them, and
 * fires property change and style change events. Used to broadcast changes made anywhere in the editor out to the
 * components that need them, so that they don't need their own separate copy of the styles.
 */
public class StyleDeclarationsModel {

    private final PropertyChangeSupport support;
    private final StyleDeclarations currentStyles;
    private final StyleDeclarations originalStyles;
    private final EventListenerList listeners = new EventListenerList();

    StyleDeclarationsModel(StyleDeclarations declarations) {
        this.originalStyles = declarations;
        // The current styles are a separate copy, so edits never change the original and the two
        // can be compared.
        this.currentStyles = new StyleDeclarations(declarations);
        this.support = new PropertyChangeSupport(this);
    }

    void addStyleListener(StyleAttributeChangeListener listener) {
        listeners.add(StyleAttributeChangeListener.class, listener);
    }

    public void removeStyleListener(StyleAttributeChangeListener listener) {
        listeners.remove(StyleAttributeChangeListener.class, listener);
    }

    void fireEvent(StyleAttributeChangeEvent event) {
        Object[] l = listeners.getListenerList();
        // The listener list holds class and listener pairs, so it steps by two, and listeners are
        // notified from the last added to the first.
        for (int i = l.length - 2; i >= 0; i -= 2) {
            if (l[i] == StyleAttributeChangeListener.class) {
                ((StyleAttributeChangeListener) l[i + 1]).onStyleChanged(event);
            }
        }
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        support.addPropertyChangeListener(property, listener);
    }

    public String getValue(StyleAttribute attribute) {
        return currentStyles.get(attribute);
    }

    public void setValue(StyleAttribute attribute, String value) {
        currentStyles.put(attribute, value);
        // A null old value always makes the event fire, because the current-styles object stays
        // the same one after each edit and equal old and new values would otherwise suppress it.
        support.firePropertyChange("declarationBlock", null, currentStyles);
    }

    public void remove(StyleAttribute attribute) {
        currentStyles.remove(attribute);
        support.firePropertyChange("declarationBlock", null, currentStyles);
    }

    String getOrDefault(StyleAttribute attribute, String defaultValue) {
        return currentStyles.getOrDefault(attribute, defaultValue);
    }

    public String getOriginalValue(StyleAttribute attribute) {
        return originalStyles.get(attribute);
    }

    StyleDeclarations getOriginalStyles() {
        return originalStyles;
    }

    StyleDeclarations getCurrentStyles() {
        return currentStyles;
    }
}
