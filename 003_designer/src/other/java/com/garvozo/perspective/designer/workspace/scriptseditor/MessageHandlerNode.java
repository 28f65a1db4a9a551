/*
 * Holds one component message handler as a node in the script tree. The node's user object is a
 * key pair of the fixed tag "message-handler" and the current message type. Edits go to a
 * MutableMessageHandlerConfig, whose listener refreshes the key when the type changes and then
 * asks the folder's helper to update this node. The node opens a MessageHandlerEditor over that
 * shared config and offers remove and duplicate actions, which both go through the same helper.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.perspective.common.config.MessageHandlerConfig;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;

/**
 * Represents a message handler in the script editor tree.
 */
public class MessageHandlerNode extends DefaultMutableTreeNode implements ScriptTreeNode {

    private final MutableMessageHandlerConfig mutableConfig;
    private final MessageHandlersFolder parentFolder;

    /**
     * Two handlers with the same message type get equal keys.
     */
    public static Pair<String, String> makeKey(MessageHandlerConfig config) {
        return Pair.of("message-handler", config.messageType);
    }

    MessageHandlerNode(MessageHandlersFolder parentFolder, MessageHandlerConfig config) {
        super(makeKey(config));

        this.parentFolder = parentFolder;
        mutableConfig = new MutableMessageHandlerConfig(config);
        mutableConfig.addChangeListener(e -> {
            // The key is rebuilt only when the type really differs, but the helper update runs on
            // every change event.
            if (!Objects.equals(mutableConfig.getMessageType(), key().getRight())) {
                setUserObject(makeKey(mutableConfig.getConfig()));
            }
            parentFolder.getHelper()
                .update(this);
        });
    }

    private Pair<String, String> key() {
        // This unchecked cast holds because the constructor and the listener in this class only
        // ever store a makeKey pair.
        return (Pair<String, String>) getUserObject();
    }

    MutableMessageHandlerConfig getMutableConfig() {
        return mutableConfig;
    }

    @Override
    public Optional<CommitablePanel> createEditor() {
        return Optional.of(new MessageHandlerEditor(
            parentFolder.getHelper(),
            mutableConfig,
            existingTypes()
        ));
    }

    private @NonNull List<String> existingTypes() {
        final int nameCount = parentFolder.getChildCount();

        // A folder with at most one child holds only this handler, so no other type can clash with
        // it.
        if (nameCount <= 1) {
            return Collections.emptyList();
        }
        else {
            List<String> names = parentFolder.createConfig()
                .stream()
                .map(n -> n.messageType)
                .collect(Collectors.toList());
            // Only the first match of this handler's type is removed. With folder types [a, a, b]
            // and this type a, the list becomes [a, b], so the editor still reports a duplicate.
            names.remove(mutableConfig.getMessageType());
            return names;
        }
    }

    private final Action delete = new BaseAction("Actions.Remove") {

        @Override
        public void actionPerformed(ActionEvent e) {
            parentFolder.getHelper()
                .remove(parentFolder, MessageHandlerNode.this);
        }

    };

    private final Action duplicate = new BaseAction("Actions.Duplicate") {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The copy is placed directly below this node and is marked changed so that it counts
            // as unsaved.
            final int index = parentFolder.getIndex(MessageHandlerNode.this) + 1;
            MessageHandlerNode newNode =
                new MessageHandlerNode(parentFolder, mutableConfig.getConfig());
            newNode.getMutableConfig().setChanged(true);
            parentFolder.getHelper()
                .insert(parentFolder, newNode, index);
        }

    };

    @Override
    public boolean isChanged() {
        return mutableConfig.isChanged();
    }

    @Override
    public Optional<Icon> getIcon() {
        return Optional.of(VectorIcons.getInteractive("message-handler"));
    }

    @Override
    public List<Action> getPopupActions() {
        return Arrays.asList(delete, duplicate);
    }

}
