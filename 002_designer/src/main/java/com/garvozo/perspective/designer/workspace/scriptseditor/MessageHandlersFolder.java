/*
 * Folder node listing one handler node per saved handler, in saved order, followed by a final
 * add-handler node. Double-clicking that node creates a handler with default values and inserts it
 * through the edit context just before the add node, which keeps the add node last. createConfig
 * gathers the handler children back into configs and skips the add node.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.perspective.common.config.MessageHandlerConfig;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

class MessageHandlersFolder extends DefaultMutableTreeNode {
    private final ComponentScriptingEditContext helper;

    MessageHandlersFolder(ComponentScriptingEditContext helper, List<MessageHandlerConfig> config) {
        super("Message Handlers");
        this.helper = helper;

        // A null list gives a folder that holds only the add node.
        if (config != null) {
            config.forEach(m -> add(new MessageHandlerNode(this, m)));
        }

        add(new AddHandlerNode());
    }

    ComponentScriptingEditContext getHelper() {
        return helper;
    }

    private void addHandler() {
        MessageHandlerConfig handler = new MessageHandlerConfig();
        handler.messageType = "type-name-here";
        handler.pageScope = true;
        handler.script = "\t# implement your handler here";

        MessageHandlerNode newChild = new MessageHandlerNode(this, handler);
        newChild.getMutableConfig().setChanged(true);

        // Inserting at childCount - 1 places the new handler before the add node; e.g. with two
        // handlers plus the add node it goes in at index 2.
        helper.insert(this, newChild, getChildCount() - 1);
    }


    List<MessageHandlerConfig> createConfig() {
        return Collections.list(children())
                .stream()
                .filter(o -> o instanceof MessageHandlerNode)
                .map(o -> ((MessageHandlerNode) o).getMutableConfig().getConfig())
                .collect(Collectors.toList());
    }

    private class AddHandlerNode extends DefaultMutableTreeNode implements ScriptTreeNode {
        AddHandlerNode() {
            super("Add handler...");
        }

        @Override
        public void onDoubleClick() {
            addHandler();
        }

        @Override
        public boolean isMeta() {
            return true;
        }

        @Override
        public Optional<Icon> getIcon() {
            return Optional.of(VectorIcons.get("add"));
        }
    }
}
