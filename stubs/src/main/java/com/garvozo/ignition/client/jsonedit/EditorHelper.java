// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.EditorHelper (not in the repository).
package com.garvozo.ignition.client.jsonedit;

import java.beans.PropertyChangeListener;
import java.util.function.Consumer;

/** Hands a node's value to a consumer now and again after every change of the node's value. */
public class EditorHelper {
    private final DocumentNode node;
    private final PropertyChangeListener listener;

    public EditorHelper(DocumentNode node, Consumer<Object> onValue) {
        this.node = node;
        this.listener = e -> onValue.accept(node.getValue());
        node.addPropertyChangeListener("valueJson", listener);
        onValue.accept(node.getValue());
    }
}
