// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.KeyEditorField (not in the repository).
package com.garvozo.ignition.client.jsonedit;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field for a node's key. While typing, the text is the node's dirty key; Enter or leaving the
 * field renames the node if every validator accepts the new key, else the old key is restored and
 * the first error is shown as the tooltip. Escape restores the old key. Array indexes are read-only.
 */
public class KeyEditorField extends JTextField {

    /** Returns an error message for a rename, or null to allow it. */
    @FunctionalInterface
    public interface KeyValidator {
        String validate(DocumentNode node, String oldKey, String newKey);
    }

    private static final KeyValidator NOT_EMPTY = (node, oldKey, newKey) ->
        newKey == null || newKey.isEmpty() ? "Key may not be empty" : null;

    private static final KeyValidator UNIQUE = (node, oldKey, newKey) -> {
        DocumentNode parent = node.getParent();
        if (parent != null && newKey != null) {
            for (DocumentNode sibling : parent.getChildList()) {
                if (sibling != node && newKey.equals(sibling.getKeyAsString())) {
                    return "Key already exists: " + newKey;
                }
            }
        }
        return null;
    };

    protected final DocumentNode node;
    private boolean refreshing;
    private String error;

    public KeyEditorField(DocumentNode node) {
        super(8);
        this.node = node;
        refresh();
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onTyped();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onTyped();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        addActionListener(e -> commit());
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commit();
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    refresh();
                }
            }
        });
    }

    /** The validators a new key must pass, in order. */
    protected List<KeyValidator> getValidators() {
        List<KeyValidator> validators = new ArrayList<>();
        validators.add(NOT_EMPTY);
        validators.add(UNIQUE);
        return validators;
    }

    /** Shows the node's current key and drops any dirty key. */
    public void refresh() {
        refreshing = true;
        try {
            if (node != null) {
                node.setDirtyKey(null);
                setText(node.getKeyAsString() == null ? "" : node.getKeyAsString());
                DocumentModel model = node.getModel();
                setEditable(node.getParent() != null && node.getParent().isObject()
                    && (model == null || model.isKeyEditable(node)));
            } else {
                setText("");
                setEditable(false);
            }
        } finally {
            refreshing = false;
        }
    }

    /** Applies the typed key; returns false if a validator rejected it. */
    public boolean commit() {
        if (node == null || !isEditable()) {
            return true;
        }
        String oldKey = node.getKeyAsString();
        String newKey = getText();
        if (Objects.equals(oldKey, newKey)) {
            node.setDirtyKey(null);
            return true;
        }
        for (KeyValidator validator : getValidators()) {
            String message = validator.validate(node, oldKey, newKey);
            if (message != null) {
                error = message;
                refresh();
                setToolTipText(message);
                return false;
            }
        }
        error = null;
        setToolTipText(null);
        node.setKey(newKey);
        return true;
    }

    private void onTyped() {
        if (!refreshing && node != null) {
            String text = getText();
            node.setDirtyKey(Objects.equals(text, node.getKeyAsString()) ? null : text);
        }
    }
}
