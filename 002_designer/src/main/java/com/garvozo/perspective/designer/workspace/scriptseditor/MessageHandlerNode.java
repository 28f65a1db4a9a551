/*
 * Tree node for one message handler, keyed by a ("message-handler", type) pair held as its user
 * object. It wraps the config in a mutable config whose listener refreshes the key after a rename
 * and then asks the edit context to update the node. The node also supplies an editor bound to
 * that mutable config, a message icon, and popup actions that remove it or insert a copy right
 * after it.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.perspective.common.config.MessageHandlerConfig;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.tuple.Pair;

public class MessageHandlerNode extends DefaultMutableTreeNode implements ScriptTreeNode {
    private final MutableMessageHandlerConfig mutableConfig;
    private final MessageHandlersFolder parentFolder;

    public static Pair<String, String> makeKey(MessageHandlerConfig config) {
        return Pair.of("message-handler", config.messageType);
    }

    MessageHandlerNode(MessageHandlersFolder parentFolder, MessageHandlerConfig config) {
        super(makeKey(config));

        this.parentFolder = parentFolder;
        this.mutableConfig = new MutableMessageHandlerConfig(config);

        mutableConfig.addChangeListener(e -> {
            // when we rename, we need to update the User Object so the header renders the new name
            if (!Objects.equals(mutableConfig.getMessageType(), key().getRight())) {
                setUserObject(makeKey(mutableConfig.getConfig()));
            }

            parentFolder.getHelper().update(this);
        });
    }

    private Pair<String, String> key() {
        // The user object is set through makeKey both in the constructor and on rename, so it is a
        // pair of strings.
        return (Pair<String, String>) getUserObject();
    }

    MutableMessageHandlerConfig getMutableConfig() {
        return mutableConfig;
    }

    @Override
    public Optional<CommitablePanel> createEditor() {
        return Optional.of(new MessageHandlerEditor(parentFolder.getHelper(), mutableConfig, existingTypes()));
    }


    @Nonnull
    private List<String> existingTypes() {
        // The child count includes the add-handler node, so one child or fewer leaves no other
        // handler to clash with.
        int nameCount = parentFolder.getChildCount();
        if (nameCount <= 1) {
            return Collections.emptyList();
        } else {
            // filtering self out would be a huge pain, so create a new list and strip out my name
            List<String> names = parentFolder.createConfig()
                        .stream()
                        .map(n -> n.messageType)
                        .collect(Collectors.toList());
            // remove drops only the first entry equal to this type, e.g. types [a, b, a] with this
            // node's a give [b, a], so another handler with the same type still counts as a
            // duplicate.
            names.remove(mutableConfig.getMessageType());
            return names;

        }
    }

    /**
     * Removal goes through the edit context with both the folder and this node rather than
     * detaching the child directly.
     */
    private final Action delete = new BaseAction("Actions.Remove") {
        @Override
        public void actionPerformed(ActionEvent e) {
            parentFolder.getHelper().remove(parentFolder, MessageHandlerNode.this);
        }
    };

    private final Action duplicate = new BaseAction("Actions.Duplicate") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The copy goes in just after this node, is built from a snapshot of the current
            // config with the same type code, and is marked changed so isChanged reports it.
            int index = parentFolder.getIndex(MessageHandlerNode.this) + 1;
            MessageHandlerNode newNode = new MessageHandlerNode(parentFolder, mutableConfig.getConfig());
            newNode.getMutableConfig().setChanged(true);

            parentFolder.getHelper().insert(parentFolder, newNode, index);
        }
    };

    @Override
    public boolean isChanged() {
        return mutableConfig.isChanged();
    }

    @Override
    public Optional<Icon> getIcon() {
        return Optional.of(MESSAGE_ICON);
    }

    @Override
    public List<Action> getPopupActions() {
        return Arrays.asList(delete, duplicate);
    }


    private static final Icon MESSAGE_ICON = VectorIcon.fromPath(
            "M20 2H4c-1.1 0-1.99.9-1.99 2L2 22l4-4h14c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2zm-2 12H6v-2h12v2zm0-3H6V9h12v2zm0-3H6V6h12v2z",
            12, 12, .6, IgnitionLookAndFeel.Colors.IconDefault);
}
