package com.garvozo.perspective.designer.styles.listeners;

import java.util.function.Consumer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Hands every change of a style attribute's text document, insert, remove or attribute change, to
 * one consumer.
 */
public class StyleAttributeDocumentListener implements DocumentListener {

    /**
     * One consumer gets all three kinds of change and can tell them apart only by the event's
     * type.
     */
    private final Consumer<DocumentEvent> onChange;

    public StyleAttributeDocumentListener(Consumer<DocumentEvent> onChange) {
        this.onChange = onChange;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        onChange.accept(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        onChange.accept(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // Passed on as well, so styled documents that report attribute changes also reach the
        // consumer.
        onChange.accept(e);
    }
}
